/*
 * Lists earlier payments so one can be repeated, loading them from the server in pages and letting
 * the user search them. onCreateView builds the list with a loader footer and an empty-search
 * footer, then starts a FetchDataTask. The scroll listener starts another task whenever the end is
 * reached while hasMore is set. Each page task keeps only Payment items, appends them to
 * activities and stores the last payment's id for the next request. If nothing is found, the
 * fragment is replaced by RepeatPaymentEmptyFragment. A query of three or more characters starts a
 * FetchDataTaskSearch after 500 ms, whose results go into a separate list; clearing the query
 * brings back the paged list.
 */
package ru.rennezo.beat24.payments.repeatpayment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.dashboard.dashboardlistview.ActivitiesListViewAdapter;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.AffairsType;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.utils.SearchViewStyle;
import ru.rennezo.beat24.utils.StopWatch;

public class RepeatPaymentFragment extends CoreFragment implements SearchView.OnQueryTextListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    double date = -1;
    /**
     * Starts at -1 before the first page. After each load it holds the id of the last Payment in
     * that response and is passed to the next paging request.
     */
    long paymentId = -1;
    /**
     * activities collects every loaded page and backs the main adapter. searchingResult backs the
     * search adapter, so switching between the two lists loses neither.
     */
    ArrayList<AffairsObject_v2> activities = new ArrayList<AffairsObject_v2>();
    ArrayList<AffairsObject_v2> searchingResult = new ArrayList<AffairsObject_v2>();
    ListView dashboardListView;
    String url = MainApplication.url + "account/GetDashboardAccounts";
    private String mParam1;
    private String mParam2;

    private SearchView mSearchView;

    ImageView progressBarImage;
    FetchDataTask async;
    LinearLayout search;
    /**
     * Replaced whenever the list switches between paged results and search results.
     */
    ActivitiesListViewAdapter adapter =null;

    StopWatch session;

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView; searches are started from
        // onQueryTextChange instead.
        return false;
    }

    ImageView emptySearch;
    TextView emptySearchText;

    FetchDataTaskSearch searchTask;

    @Override
    public boolean onQueryTextChange(final String newText) {

        // Clearing the query restores the paged list with a fresh adapter over activities. Setting
        // hasMore lets the next scroll to the end start another page load.
        if (TextUtils.isEmpty(newText)) {
            emptySearch.setVisibility(View.GONE);
            emptySearchText.setVisibility(View.GONE);
            adapter = new ActivitiesListViewAdapter(getActivity(), activities);
            dashboardListView.setAdapter(adapter);
            hasMore = true;
        } else {
            // Fires whenever the text is exactly one character, so once as typing starts and again
            // after deleting back to one character.
            if(newText.length()==1) {
                MainApplication.mixpanel.track("поиск // «Повтор платежа»", null);
            }
            // Shorter queries start no search. For example, "ab" leaves the current list as it is.
            if (newText.length() >= 3) {
                // Every change of three or more characters posts its own runnable and none is
                // removed. Typing "abcd" therefore runs two runnables 500 ms after their
                // keystrokes, and each cancels the task started before it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        LOG.d("newText",newText);
                        try{
                            // On the first search searchTask is still null, and the resulting
                            // exception is caught. A cancelled AsyncTask does not reach
                            // onPostExecute.
                            searchTask.cancel(true);
                            LOG.d("cancelled", newText);
                        }catch (NullPointerException ex){
                            ex.printStackTrace();
                        }
                        searchTask = new FetchDataTaskSearch(newText);
                        searchTask.execute();
                    }
                }, 500);
            }
        }

        return true;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RepeatPaymentFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static RepeatPaymentFragment newInstance(String param1, String param2) {
        // The arguments go into a Bundle so they survive recreation; onCreate reads them back.
        // RepeatPaymentActivity uses the plain constructor, so both fields then stay null.
        RepeatPaymentFragment fragment = new RepeatPaymentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public RepeatPaymentFragment() {
        // Required empty public constructor
    }

    Gson gson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        gson = new Gson();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps a Java field name such as itemCount to the JSON key item_count.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        // Elements of type AffairsObject_v2, including every list element parsed below, go through
        // the registered instance rather than Gson's reflection.
        gsonBuilder.registerTypeAdapter(AffairsObject_v2.class, new AffairsObject_v2(null, null));
        gson = gsonBuilder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_repeat_payment, container, false);
        getActivity().getActionBar().setTitle("Повторение платежа");

        dashboardListView = (ListView) view.findViewById(R.id.listViewDashboard);

        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(this);

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @DebugLog
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    trackEvent(Events.PAYMENT_REPEAT_SEARCH);
                }
            }
        });

        search = (LinearLayout)view.findViewById(R.id.linearLayout);

        dashboardListView.setTextFilterEnabled(true);
        SearchViewStyle.styleSearchView(mSearchView, getActivity());

        // The footers are inflated without a parent because the list attaches them itself.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.progress_bar_m_footer2, null);
        View footerSearch =  getActivity().getLayoutInflater().inflate(R.layout.footer_empty_search, null);

        progressBarImage = (ImageView) footer.findViewById(R.id.imageView);
        MainApplication.setLoaderSize(progressBarImage);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) progressBarImage.getBackground();
        // The loader animation is started once here; the tasks later only toggle its visibility.
        frameAnimation.start();

        emptySearch = (ImageView) footerSearch.findViewById(R.id.imageView);
        emptySearchText = (TextView) footerSearch.findViewById(R.id.textView);

        // Both footers are added before setAdapter, which older ListView versions require.
        dashboardListView.addFooterView(footer);
        dashboardListView.addFooterView(footerSearch);

        // The loader and empty-search footers start hidden; the tasks show them when needed.
        progressBarImage.setVisibility(View.GONE);
        emptySearch.setVisibility(View.GONE);
        emptySearchText.setVisibility(View.GONE);

        adapter = new ActivitiesListViewAdapter(getActivity(), activities,"");
        dashboardListView.setAdapter(adapter);

        dashboardListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes both footers. For example, firstVisibleItem 10 plus
                // visibleItemCount 7 equal a total of 17, so a load starts. hasMore is false until
                // a response sets it, and clearing it here stops repeated scroll callbacks from
                // starting more tasks before that response arrives.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore == true) {
                    LOG.d("asfsd", "" + firstVisibleItem);
                    async = new FetchDataTask(url, 0);
                    async.execute();
                    hasMore = false;
                }
            }
        });

        async = new FetchDataTask(url, 0);
        async.execute();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels only the latest page task, so its onPostExecute does not touch views or
        // getActivity after detach.
        async.cancel(true);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Uses the physical xdpi over the 160 baseline. For example, an xdpi of 320 turns 10 dp
        // into 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Written by doInBackground on a worker thread and read by the scroll listener on the UI
     * thread.
     */
    boolean hasMore = false;

    class FetchDataTask extends AsyncTask<Void, Void, ArrayList<AffairsObject_v2>> {
        String url;
        int startPoint;

        protected FetchDataTask(String url, int startPoint) {
            this.url = url;
            this.startPoint = startPoint;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loader footer stays visible until onPostExecute hides it.
            progressBarImage.setVisibility(View.VISIBLE);
        }

        int page;

        @Override
        protected ArrayList<AffairsObject_v2> doInBackground(Void... params) {
            SharedPreferences settings = getActivity().getSharedPreferences("token", Activity.MODE_PRIVATE);
            String token = settings.getString("token", "null");
            JSONObject[] json = {new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject()};
            ArrayList<AffairsObject_v2> result = new ArrayList<>();

            JSONObject ret = new JSONObject();

            try {

                // The first request sends -1. Later requests send the id found by the backward
                // scan below.
                String resultString = ApiCommands.getPaymentOrdersPagination(paymentId, null);

                json[3] = new JSONObject(resultString);

                int itemCount = json[3].getJSONObject("result").getJSONArray("Items").length();
                List<AffairsObject_v2> items = gson.fromJson(json[3].getJSONObject("result").getJSONArray("Items").toString(), new TypeToken<List<AffairsObject_v2>>() {
                }.getType());

                if (items != null) {
                    // Only Payment items are shown. Other types are dropped here but still count
                    // in the backward scan.
                    for (AffairsObject_v2 affairsObject_v2 : items)
                        if (affairsObject_v2.type == AffairsType.Payment) {
                            result.add(affairsObject_v2);
                        }
                    // Walks from the end to find the last Payment. For example, [Payment 5, other,
                    // Payment 9, other] sets paymentId to 9. With no Payment, paymentId keeps its
                    // old value.
                    for (int i = itemCount - 1; i >= 0; i--) {
                        if (items.get(i).type == AffairsType.Payment) {
                            paymentId = ((Payment) items.get(i).item).id;
                            break;
                        }
                    }
                }
                // On a JSONException these lines are skipped: hasMore keeps its previous value and
                // the payments collected so far, possibly none, are returned.
                hasMore = json[3].getJSONObject("result").getBoolean("HasMore");
                startPoint = json[3].getJSONObject("result").getJSONArray("Items").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<AffairsObject_v2> result) {
            // The main adapter holds this same list, so notifyDataSetChanged shows the new page.
            activities.addAll(result); //TODO копию
            search.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            progressBarImage.setVisibility(View.GONE);
            // activities only grows, so this is zero only when no load so far has returned a
            // payment; the whole screen is then swapped.
            if(activities.size()==0) {
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.repeatContainer, new RepeatPaymentEmptyFragment())
                        .commit();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancels the fragment's latest page task, which may be this task itself.
            async.cancel(true);
            LOG.d("Canceled", "Cancel");
        }
    }

    class FetchDataTaskSearch extends AsyncTask<Void, Void, ArrayList<AffairsObject_v2>> {
        String name;

        protected FetchDataTaskSearch(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptySearch.setVisibility(View.GONE);
            emptySearchText.setVisibility(View.GONE);
            progressBarImage.setVisibility(View.VISIBLE);
            // Timing starts here and ends in onPostExecute. The field is shared, so an overlapping
            // search replaces it.
            session = new StopWatch();
        }

        @Override
        protected ArrayList<AffairsObject_v2> doInBackground(Void... params) {


            JSONObject[] json = {new JSONObject()};
            ArrayList<AffairsObject_v2> result = new ArrayList<AffairsObject_v2>();

            try {
                LOG.d("SearchPayment",name);
                // The search runs on the typed text alone, independent of the paging state.
                String resultString = ApiCommands.searchPayments(name);

                try {
                    json[0] = new JSONObject(resultString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If parsing fails, itemCount stays 0 and the backward scan is skipped. The
                // getJSONObject call below then throws into the outer catch, and an empty result
                // is returned.
                int itemCount = 0;
                try {
                    // Nested so that a parse failure is logged before the lookup below, which
                    // throws again into the outer catch.
                    itemCount = json[0].getJSONObject("result").getJSONArray("Items").length();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LOG.d("q[0]", json[0].toString());
                List<AffairsObject_v2> items = gson.fromJson(json[0].getJSONObject("result").getJSONArray("Items").toString(), new TypeToken<List<AffairsObject_v2>>() {
                }.getType());

                if (items != null) {
                    // As in paging, only Payment items are kept.
                    for (AffairsObject_v2 affairsObject_v2 : items)
                        if (affairsObject_v2.type == AffairsType.Payment) {
                            result.add(affairsObject_v2);
                        }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<AffairsObject_v2> result) {
            // After detach there is no activity to build an adapter with, so the UI update is
            // skipped.
            if(getActivity()!=null) {
                session.stopWatch("Продолжительность поиска // Повтор платежа");

                search.setVisibility(View.VISIBLE);
                // The loader is hidden even when the result is then dropped as outdated.
                progressBarImage.setVisibility(View.GONE);
                // A query cleared or changed meanwhile keeps the list it shows.
                if (!name.equals(mSearchView.getQuery().toString())) return;
                // The new adapter gets searchingResult, which is refilled on the next lines, on the
                // UI thread, before it is set on the list.
                adapter = new ActivitiesListViewAdapter(getActivity(), searchingResult,name);
                searchingResult.clear();
                searchingResult.addAll(result); //TODO копию
                dashboardListView.setAdapter(adapter);
                // The empty-search footer appears after 200 ms, and the runnable does not check
                // the query again.
                if (searchingResult.size() == 0) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emptySearch.setVisibility(View.VISIBLE);
                            emptySearchText.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }


            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }

}
