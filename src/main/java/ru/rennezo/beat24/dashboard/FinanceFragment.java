/*
 * Shows a finance dashboard with two parts: a header of account totals loaded once by
 * FetchDataTaskMainDashboard, and a paged feed of affairs that FetchDataTask loads into a
 * ListView. onCreateView builds the list, the footer loader and pull-to-refresh, then starts the
 * totals task. onResume resets the paging cursor (pageDate_global, paymentId_global) and the list,
 * then starts the first feed page. Each page moves the cursor forward from its items, and reaching
 * the list end while hasMore is set starts the next page. Scrolling slides the header panel away
 * through its top margin and fades in a compact sum. While stateSaved is false, a failed load
 * replaces the container with ErrorFragment.
 */
package ru.rennezo.beat24.dashboard;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.rennezo.beat24.ErrorFragment;
import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.api.signalR.SignalR;
import ru.rennezo.beat24.core.AccManager;
import ru.rennezo.beat24.dashboard.dashboardlistview.AffairsListViewAdapter;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.AffairsType;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.objects.affairs.Currency;
import ru.rennezo.beat24.objects.affairs.CurrencyPayment;
import ru.rennezo.beat24.objects.affairs.CurrencyPaymentMail;
import ru.rennezo.beat24.objects.affairs.Document;
import ru.rennezo.beat24.objects.affairs.Goal;
import ru.rennezo.beat24.objects.affairs.Notification;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.utils.ObservableListView;
import ru.rennezo.beat24.utils.StopWatch;
import ru.rennezo.beat24.utils.Symbols;

public class FinanceFragment extends Fragment {
	private OnFragmentInteractionListener mListener;
	ListView dashboardListView;
	SwipeRefreshLayout mSwipeRefreshLayout;
	AffairsListViewAdapter adapter;
	Activity activity;
	FetchDataTask async;
	FetchDataTaskMainDashboard asyncMain;
	ImageView progressBarImage;
	View emptyView;
	/**
	 * Backing list handed to the adapter; each change to it is followed by notifyDataSetChanged.
	 */
	ArrayList<AffairsObject_v2> activities = new ArrayList<AffairsObject_v2>();
	StopWatch session;
	String url = MainApplication.url + "account/GetDashboardAccounts";
	/**
	 * Paging cursor sent to getActivitiesForPage; "" and -1 request the first page, and both are
	 * reset in onCreate and onResume.
	 */
	String pageDate_global = "";
	long paymentId_global = -1;
	SharedPreferences sPrefToken;
	SharedPreferences.Editor sPrefTokenEditor;
	View financeSum;
	public FinanceFragment() {

	}

	/**
	 * Both parameters are ignored; the fragment gets an empty argument bundle.
	 */
	public static FinanceFragment newInstance(String param1, String param2) {
		FinanceFragment fragment = new FinanceFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {

		}
		session = new StopWatch();
		// Replaces the default gson field with a snake-case parser that has AffairsObject_v2
		// registered as its own type adapter; FetchDataTask uses it for every feed item.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		gsonBuilder.registerTypeAdapter(AffairsObject_v2.class, new AffairsObject_v2(null, null));
		gson = gsonBuilder.create();
		pageDate_global = "";
		paymentId_global = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                 Bundle savedInstanceState) {
		stateSaved = false;
		View view = inflater.inflate(R.layout.fragment_finance, container, false);
		// The footer loader is shown by FetchDataTask.onPreExecute and hidden when the totals
		// or a feed page arrive. Its frame animation runs the whole time.
		View footer = inflater.inflate(R.layout.progress_bar_m_footer, null);
		progressBarImage = (ImageView) footer.findViewById(R.id.imageView);
		MainApplication.setLoaderSize(progressBarImage);
		progressBarImage.setVisibility(View.GONE);
		AnimationDrawable frameAnimation = (AnimationDrawable) progressBarImage.getBackground();
		frameAnimation.start();
		dashboardListView = (ListView) view.findViewById(R.id.listViewDashboard);
		dashboardListView.addFooterView(footer);
		adapter = new AffairsListViewAdapter(getActivity(), activities);
		dashboardListView.setAdapter(adapter);
		dashboardListView.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							// A tap only sends an analytics event to mixpanel; nothing else
							// happens.
							MainApplication.mixpanel.track("Тап по элементу списка", null);
						}
		});
		// The paging scroll listener is installed only after a feed page loads successfully.
		dashboardListView.setOnScrollListener(null);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.m_pull_to_refresh1, R.color.m_pull_to_refresh2, R.color.m_pull_to_refresh3, R.color.m_pull_to_refresh4);
		mSwipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// asyncMain is assigned later in this method, before the view is returned,
						// so it is set whenever a refresh can fire. Once cancelled, AsyncTask
						// calls onCancelled instead of onPostExecute, so the outgoing view is not
						// written to. A feed page still loading is marked cancelled, so its result
						// is ignored.
						asyncMain.cancel(true);
						if (async != null)
							async.cancel();
						mSwipeRefreshLayout.setRefreshing(true);
						// Reload by replacing this fragment with a fresh instance
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.finance_container,
								new FinanceFragment()).commit();
					}
				}
		);
		sPrefToken = getActivity().getSharedPreferences("userIdToken",
				Context.MODE_PRIVATE);
		sPrefTokenEditor = sPrefToken.edit();
		// The totals task is given the inflated view directly, because getView() stays null until
		// onCreateView returns.
		asyncMain = new FetchDataTaskMainDashboard(view, url);
		asyncMain.execute();
		((ObservableListView) dashboardListView).setObserver(scrollObserver);
		// The panel is the SwipeRefreshLayout; scrollObserver and resetChartsPanelPosition move it
		// by changing its RelativeLayout topMargin.
		panel = view.findViewById(R.id.refresh);
		panelParams = (RelativeLayout.LayoutParams)panel.getLayoutParams();
		financeSum = view.findViewById(R.id.finance_sum);
		return view;
	}

	/**
	 * Adds each scroll delta to the panel's topMargin and clamps the result to the range from
	 * minus the panel height up to 0. For example, with a height of 400, topMargin -300 and deltaY
	 * -150 give -450, which is clamped to -400.
	 */
	private ObservableListView.ListViewObserver scrollObserver =
			new ObservableListView.ListViewObserver() {
				@Override
				public void onScroll(float deltaY) {
					if (deltaY != 0) {
						if (deltaY < 0 && panelParams.topMargin > -panel.getMeasuredHeight()) {
							panelParams.topMargin += deltaY;
						} else if (deltaY > 0 && panelParams.topMargin < 0) {
							panelParams.topMargin += deltaY;
						}
						if (panelParams.topMargin < -panel.getMeasuredHeight()) {
							panelParams.topMargin = -panel.getMeasuredHeight();
						} else if (panelParams.topMargin > 0) {
							panelParams.topMargin = 0;
						}
						// Fade in the collapsed sum as the panel scrolls away
						float alpha =(-(float)panelParams.topMargin - 0.2f * panel.getMeasuredHeight()) / (0.8f * panel.getMeasuredHeight() - financeSum.getMeasuredHeight());
						if (alpha > 1)
							alpha = 1;
						financeSum.setAlpha(alpha);
						panel.setLayoutParams(panelParams);
					}
				}
			};

	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the totals task can load a typeface from the activity's assets.
		this.activity = activity;
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Ends the StopWatch started in onCreate and reports it under the named event.
		session.stopWatch("Время, проведенное на экране «Ваши дела»");
		mListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Committing a fragment transaction after the state is saved throws IllegalStateException,
		// so both error paths skip the replace while this flag is true.
		stateSaved = true;
	}

	/**
	 * Copied from the last page's HasMore field. It is cleared when the next page starts, so
	 * reaching the end once triggers only one request.
	 */
	boolean hasMore = false;
	/**
	 * The empty placeholder is inflated and attached only once, on the first successful page.
	 */
	boolean addEmptyView = true;
	/**
	 * Holds the displayable items of the page being loaded; the background thread fills it.
	 */
	ArrayList<AffairsObject_v2> buffActivities = new ArrayList<>();

	@Override
	public void onResume() {
		super.onResume();
		// The state is no longer saved, so the error paths may replace the container again.
		stateSaved = false;
		// Every resume starts the feed over from the first page with an empty list and the header
		// scrolled back in.
		pageDate_global = "";
		paymentId_global = -1;
		financeSum.setAlpha(0f);
		resetChartsPanelPosition();
		activities.clear();
		buffActivities.clear();
		dashboardListView.setOnScrollListener(null);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
		// The earlier feed task is only marked cancelled, so its result is dropped when it
		// finishes.
		if (async != null)
			async.cancel();
		// getView() is non-null here because onResume runs after onCreateView.
		async = new FetchDataTask(getView(), url);
		async.execute();
	}

	private View panel;
	private RelativeLayout.LayoutParams panelParams;
	private ValueAnimator valueAnimator;
	/**
	 * Animates the panel's topMargin from its current value to 0 over 150 ms, re-applying the
	 * layout params each frame so the layout refreshes.
	 */
	private void resetChartsPanelPosition() {
		valueAnimator = ValueAnimator.ofInt(((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin, 0);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin = (int)animation.getAnimatedValue();
				panel.setLayoutParams(panel.getLayoutParams());
				valueAnimator = null;
			}
		});
		valueAnimator.setDuration(150);
		valueAnimator.start();
	}



	/**
	 * Fetches income, outcome and available totals through ApiCommands.getIncomeInfo in the
	 * background, then writes them into the header and compact-sum text views.
	 */
	class FetchDataTaskMainDashboard extends AsyncTask<Void, Void, Boolean> {
		String url;
		View view;
		String currecny;
		double income;
		double outcome;
		double total;
		protected FetchDataTaskMainDashboard(View view, String url) {
			this.url = url;
			this.view = view;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only obj[1] is used, for the income response.
			JSONObject[] obj = {new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject()};

			String result = "";
			JSONObject data = new JSONObject();
			LOG.d("data", data.toString());
			LOG.d("result", result);
			String result3 = "";
			result3 = ApiCommands.getIncomeInfo();
			try {
				obj[1] = new JSONObject(result3);
				JSONObject res = obj[1].getJSONObject("result");
				// Read as doubles, so the kopecks reach Symbols.withoutKopeiki. If the response does not parse,
				// they stay 0 and obj[1] stays empty, so the success check below throws and the task
				// fails.
				income = res.getDouble("Income");
				outcome = res.getDouble("Outcome");
				total = res.getDouble("Available");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			LOG.d("finish", "finish");
			try {
				// Returns true only when success is true and the fragment still has an activity; a
				// missing success key ends in the catch and returns false.
				if (!obj[1].getBoolean("success")) {
					return false;
				}
				if (getActivity() != null) {
					SignalR.updateUnreadMessagesCount(getActivity());
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The refresh spinner stops whether the load succeeded or failed.
			mSwipeRefreshLayout.setRefreshing(false);

			if (result) {
				if (activity != null && !isCancelled()) {


					Typeface robotoRegular = Typeface.createFromAsset(activity.getAssets(), "RobotoRegular.ttf");
					// The currency code is fixed rather than read from the response.
					currecny = "RUR";
					((TextView)view.findViewById(R.id.textView)).setText(Symbols.withoutKopeiki(total) + Symbols.getCurrency(currecny));
					((TextView) view.findViewById(R.id.textView)).setTypeface(robotoRegular);
					((TextView)view.findViewById(R.id.finance_sum)).setText(Symbols.withoutKopeiki(total) + Symbols.getCurrency(currecny));
					((TextView) view.findViewById(R.id.finance_sum)).setTypeface(robotoRegular);
					((TextView)view.findViewById(R.id.textViewIncome)).setText(Symbols.withoutKopeiki(income) + Symbols.getCurrency(currecny));
					((TextView) view.findViewById(R.id.textViewIncome)).setTypeface(robotoRegular);
					((TextView)view.findViewById(R.id.textViewOutcome)).setText(Symbols.withoutKopeiki(outcome) + Symbols.getCurrency(currecny));
					((TextView) view.findViewById(R.id.textViewOutcome)).setTypeface(robotoRegular);
					// The header's three progress bars and the footer loader are hidden once the
					// totals are shown.
					view.findViewById(R.id.progressBarPager).setVisibility(View.GONE);
					view.findViewById(R.id.progressBar4).setVisibility(View.GONE);
					view.findViewById(R.id.progressBar5).setVisibility(View.GONE);
					progressBarImage.setVisibility(View.GONE);
				}
			} else {
				// On failure the whole container is replaced with ErrorFragment, unless stateSaved is
				// set.
				if (!stateSaved) {
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null)
						fragmentManager.beginTransaction().replace(R.id.finance_container, ErrorFragment.newInstance(ErrorFragment.TYPE_DASHBOARD)).commit();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			LOG.d("Canceled", "Cancel");
		}
	}

	/**
	 * Loads one feed page. It logs in again, requests items at the current cursor, parses each
	 * item, moves the cursor forward and keeps the four displayable types in buffActivities.
	 * onPostExecute appends them, installs the end-of-list listener and shows or hides the empty
	 * view.
	 */
	class FetchDataTask extends AsyncTask<Void, Void, Boolean> {
		String url;
		View view;
		boolean canceled = false;
		protected FetchDataTask(View view, String url) {
			this.url = url;
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The paging listener is removed while this page loads, so scrolling cannot start a
			// second request.
			progressBarImage.setVisibility(View.VISIBLE);
			dashboardListView.setOnScrollListener(null);

		}

		// Only marks the task; it then leaves the paging cursor alone and its result is ignored in
		// onPostExecute
		public void cancel() {
			canceled = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			JSONObject[] obj = {new JSONObject(), new JSONObject(), new JSONObject(), new JSONObject()};


			JSONObject data = new JSONObject();
			LOG.d("data", data.toString());
			String result = "";
			buffActivities = new ArrayList<>();
			// Each page re-logs in; the returned token is stored as "tokenHub" in the
			// "userIdToken" preferences and the SignalR service is restarted.
			result = ApiCommands.login();
			try {
				obj[2] = new JSONObject(result);
				// On errorCode 16, a non-cancelable dialog whose button opens a store page is
				// posted to the UI thread, because doInBackground runs off it; user data is also
				// cleared.
				if (getActivity() != null && obj[2].getInt("errorCode") == 16) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
							String error = "Авторизация в системе возможна только через новое приложение";
							adb.setMessage(error).setTitle("Ошибка").setCancelable(false).setPositiveButton("Установить", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=modulbank.ru.app")));
									dialog.dismiss();
								}
							}).create().show();
                        }
                    });
                    AccManager.clearUserData(getActivity());
				}
				// A response without result.token throws JSONException here, which is caught, and
				// the page request still goes ahead.
				sPrefTokenEditor.putString("tokenHub", obj[2].getJSONObject("result").getString("token")).apply();
				if (getActivity() != null) {
					SignalR.stopService(getActivity());
					SignalR.startService(getActivity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String result2 = ApiCommands.getActivitiesForPage(paymentId_global, pageDate_global);
			LOG.d("result", result2);
			try {
				obj[3] = new JSONObject(result2);
				int length = obj[3].getJSONObject("result").getJSONArray("Items").length();
				int i;
				// The loop stops early once canceled is set, so the cursor is not moved further.
				for (i = 0; i < length && !canceled; i++){
					String json = obj[3].getJSONObject("result").getJSONArray("Items").getJSONObject(i).toString();
					Type cl = new TypeToken<AffairsObject_v2>() {
					}.getType();
					AffairsObject_v2 affair = gson.fromJson(json, cl);

					AffairsType type = affair.type;


						// Remember the paging position from the last item of each kind
						switch (type) {
							case Payment:
								paymentId_global = ((Payment)affair.item).id;

								break;
							case Theme:
								if (((Theme)affair.item).resolution == null) {
									pageDate_global = ((Theme) affair.item).ticks;
								}
								break;
							case Currency:
								paymentId_global = ((Currency)affair.item).id;
								break;
							case CurrencyPayment:
								paymentId_global = ((CurrencyPayment)affair.item).id;
								break;
							case Goal:
								pageDate_global = ((Goal)affair.item).ticks;
								break;
							case Notification:
								pageDate_global = ((Notification)affair.item).ticks;
								break;
							case CurrencyPaymentMail:
								pageDate_global = ((CurrencyPaymentMail)affair.item).ticks;
								break;
							case Document:
								pageDate_global = ((Document)affair.item).ticks;
								break;
						}
					// Only these four types are displayed; the other types only move the cursor.
					if ((type == AffairsType.Theme) || (type == AffairsType.Payment) || (type == AffairsType.Goal) || (type == AffairsType.Notification))
						buffActivities.add(affair);
					}

				// If HasMore is missing, the JSONException leaves hasMore as it was.
				hasMore = obj[3].getJSONObject("result").getBoolean("HasMore");

			} catch (JSONException e) {
					e.printStackTrace();
			}
			try{
					// Success is read from the top-level object; as in the totals task, true also
					// requires an attached activity.
					if (obj[3].getBoolean("success")) {
						if (getActivity() != null) {
							SignalR.updateUnreadMessagesCount(getActivity());
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && !canceled) {
				// Removing first means items equal to ones already in the list are moved to the
				// end instead of being added twice.
				activities.removeAll(buffActivities);
				activities.addAll(buffActivities);
				adapter.notifyDataSetChanged();
				progressBarImage.setVisibility(View.GONE);
				dashboardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView absListView, int i) {

					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Load the next page once the end of the list is reached
						if (firstVisibleItem + visibleItemCount == totalItemCount &&
								hasMore
								) {
							if (async != null)
								async.cancel();
							async = new FetchDataTask(view, url);
							async.execute();
							// Cleared so the repeated onScroll calls at the end do not start more
							// pages until the new page sets hasMore again.
							hasMore = false;
						}
					}
				});
				if (addEmptyView) {
					LayoutInflater mInflater = (LayoutInflater)
							getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The placeholder is placed below the refresh panel inside
					// relativeLayoutFinance and starts hidden.
					emptyView = mInflater.inflate(R.layout.fragment_dashboard_empty, null);
					View refresh = getActivity().findViewById(R.id.refresh);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.BELOW, refresh.getId());
					emptyView.setLayoutParams(params);
					((RelativeLayout) getActivity().findViewById(R.id.relativeLayoutFinance)).addView(emptyView);

					emptyView.setVisibility(View.GONE);

					addEmptyView = false;
				}

				// The empty view is shown only when no items have been loaded at all.
				if (activities.size() == 0 && buffActivities.size() == 0) {

					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			} else if (!canceled) {
				if (!stateSaved) {
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null)
						fragmentManager.beginTransaction().replace(R.id.finance_container, ErrorFragment.newInstance(ErrorFragment.TYPE_DASHBOARD)).commit();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			LOG.d("Canceled", "Cancel");
		}
	}
	/**
	 * Starts true, is cleared in onCreateView and onResume and set again in onSaveInstanceState.
	 */
	boolean stateSaved = true;



	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	/**
	 * Default parser, replaced in onCreate before any task runs.
	 */
	Gson gson = new Gson();
}
