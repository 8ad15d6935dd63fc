package ru.rennezo.beat24.dashboard.cashflow;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.TransactionInfo;
import ru.rennezo.beat24.objects.TransactionObject;
import ru.rennezo.beat24.objects.accounts.AccountObject;
import ru.rennezo.beat24.provider.Contract;
import ru.rennezo.beat24.utils.GraphUtils;

/**
 * Reads transactions in a date range from the content provider. On page 1 it also fetches accounts
 * and works out balances: graph points for the dashboard, otherwise one TransactionInfo summary.
 */
public class CashFlowDbLoader extends CoreAsyncTaskLoader<CashFlowDbLoader.CashFlowTransactionsResult> {

	private static final String LOG_TAG = CashFlowDbLoader.class.getSimpleName();

	public static final String FROM_DATE = "from";
	public static final String TO_DATE = "to";
	public static final String KEY_DASHBOARD = "dashboard";
	private CashFlowTransactionsResult data;
	private final Loader<CashFlowTransactionsResult>.ForceLoadContentObserver forceLoadContentObserver;
	private Bundle bundle;

	public static final String FILTER_NUMBER = "filter_number";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String PAGE = "page";
	public static final String ACCOUNT_ID = "account_id";
	/**
	 * No zero padding for month or day. The from and to strings must match this pattern.
	 */
	public SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
	private int page;

	public CashFlowDbLoader(Context context, Bundle args) {
		super(context);
		bundle = args;
		forceLoadContentObserver = new ForceLoadContentObserver();
	}

	private Cursor cursor;
	private Cursor cursorGraph;

	@Override
	public synchronized CashFlowTransactionsResult loadInBackground() {
		EMP.d(this, "loadInBackground()");
		data = null;

		// Only one cursor is kept open per loader. The previous one is closed here before it is
		// replaced.
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		List<GraphUtils.GraphData> graphDatas = new ArrayList<GraphUtils.GraphData>();
		List<AccountObject> accounts = null;
		TransactionInfo transactionInfo = null;
		// Bundle getters return 0 or false for missing keys. So an absent ACCOUNT_ID filters on
		// account 0, not on all accounts, and an absent PAGE skips the totals.
		int filterNum = bundle.getInt(FILTER_NUMBER);
		page = bundle.getInt(PAGE);
		int accountId = bundle.getInt(ACCOUNT_ID);
		long startDate = bundle.getLong(START_DATE);
		long endDate = bundle.getLong(END_DATE);
		String from = bundle.getString(FROM_DATE);
		String to = bundle.getString(TO_DATE);
		boolean dashboard = bundle.getBoolean(KEY_DASHBOARD);

		EMP.d(this, "filterNum:" + filterNum + ",accountID:" + accountId + ", page:" + page);

		Date startD = null;
		Date endD = null;
		try {
			startD = format.parse(from);
			endD = format.parse(to);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// DocDate is compared in seconds, so milliseconds are divided by 1000: 1500000000000 ms
		// becomes 1500000000.
		long start_date_ts = startD.getTime() / 1000L;
		long end_date_ts = (endD.getTime() / 1000L);

		// -1 means all accounts, matching the synthetic first entry added by AccountsLoader.
		if (accountId == -1) {
			cursor = getContext().getContentResolver().query(
					Contract.Transactions.CONTENT_URI,
					null,
					"DocDate >= ? AND DocDate <= ? AND Currency = ?",
					new String[] { String.valueOf(start_date_ts), String.valueOf(end_date_ts), "RUR" },
					"DocDate DESC");
		} else {
			cursor = getContext()
					.getContentResolver()
					.query(Contract.Transactions.CONTENT_URI,
							null,
							"DocDate >= ? AND DocDate <= ? AND AccountId = ?",
							new String[] { String.valueOf(start_date_ts), String.valueOf(end_date_ts),
									String.valueOf(accountId) }, "DocDate DESC");
		}

		String response = "";
		EMP.d(LOG_TAG, "response: " + response);
		ArrayList<TransactionObject> transactions = null;
		transactions = TransactionObject.listFromCursor(cursor);

		// Pages other than 1 return null accounts, null transactionInfo and an empty graph list.
		if (page == 1) {
			accounts = getAccountObjects();

			double startingBalance = 0.;
			double balance = 0.;
			double outcome = 0., income = 0.;

			if (dashboard) {
				if (accounts != null) {
					if (accountId != -1) {
						for (AccountObject account : accounts) {
							if (account.getId() == accountId) {
								startingBalance = account.getBalance();
								break;
							}
						}
					} else
						for (AccountObject account : accounts) {
							startingBalance += (account.getBalance());
						}
					// Balances are worked forward from the one before the range. With balance 1000
					// and transactions (newest first) +200 then -50: that is 850, the oldest gives
					// 800 with outcome 50, the next gives 1000 with income 200.
					balance = startingBalance;
					for (TransactionObject transaction : transactions)
						balance -= transaction.amount;
					// transactions are sorted newest first, so walk back from the oldest one
					for (int i = transactions.size() - 1; i >= 0; i--) {
						balance += transactions.get(i).amount;
						if (transactions.get(i).amount > 0)
							income += transactions.get(i).amount;
						else
							outcome -= transactions.get(i).amount;

						double tsGraph = transactions.get(i).docDate;
						// one graph point per date: emit after the last transaction of that date
						if (i == 0 || transactions.get(i - 1).docDate != tsGraph) {
							// income and outcome reset after each point, so a point carries only
							// its own date's totals, while balance carries over.
							GraphUtils.GraphData graphData = new GraphUtils.GraphData();
							graphData.balance = balance;
							graphData.income = income;
							graphData.outcome = outcome;
							graphData.ts = (long) tsGraph;
							graphDatas.add(graphData);
							income = 0;
							outcome = 0;
						}
					}
				}
			} else {
				if (accounts != null) {
					for (AccountObject account : accounts) {
						// With no break, the last account with a matching id wins. -1 sums the RUR
						// accounts, as its transactions are the RUR ones.
						if (account.getId() == accountId)
							startingBalance = account.getBalance();
						else if (accountId == -1 && account.getCurrency().equals("RUR"))
							startingBalance += account.getBalance();
					}
				}
				// A period that ends before today closes at the balance before the later transactions.
				Cursor later = accountId == -1 ? getContext().getContentResolver().query(Contract.Transactions.CONTENT_URI, null,
						"DocDate > ? AND Currency = ?", new String[] { String.valueOf(end_date_ts), "RUR" }, null)
						: getContext().getContentResolver().query(Contract.Transactions.CONTENT_URI, null,
						"DocDate > ? AND AccountId = ?", new String[] { String.valueOf(end_date_ts), String.valueOf(accountId) }, null);
				for (TransactionObject transaction : TransactionObject.listFromCursor(later))
					startingBalance -= transaction.amount;
				later.close();
				balance = startingBalance;
				for (int i = transactions.size() - 1; i >= 0; i--) {
					balance -= transactions.get(i).amount;
					if (transactions.get(i).amount > 0)
						income += transactions.get(i).amount;
					else
						outcome -= transactions.get(i).amount;
				}
				// With balance 1000 and the same +200/-50, this is (1000, 200, 850, 50): balance at
				// the end of the range, income, balance before the range, outcome.
				transactionInfo = new TransactionInfo(startingBalance, income, balance, outcome);
			}
		}

		// The cursor stays open after the load so provider changes reach the observer and trigger
		// a reload. It is closed at the start of the next load.
		cursor.registerContentObserver(forceLoadContentObserver);
		if (transactions == null)
			transactions = new ArrayList<TransactionObject>();
		// hasMore is always false and filterId always null. Both dates are returned in seconds.
		return new CashFlowTransactionsResult(transactions, graphDatas, accounts, false, startD.getTime() / 1000L,
				null, endD.getTime() / 1000L, page, transactionInfo);
	}

	/**
	 * Called when there is new data to deliver to the client. The super class will take care of delivering it; the
	 * implementation here just adds a little more logic.
	 */
	@Override
	public synchronized void deliverResult(CashFlowTransactionsResult data) {
		EMP.d(this, "deliverResult()");
		if (isReset()) {
			// An async query came in while the loader is stopped. We don't need the result.
			if (data != null) {
				onReleaseResources(data);
			}
		}
		// The new result replaces the cached one before delivery, so the old one is released only
		// after the client has the new one.
		CashFlowTransactionsResult oldResult = this.data;
		this.data = data;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the client.
			// The superclass method does this for us.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldResult != null && oldResult != data) {
			onReleaseResources(oldResult);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		EMP.d(this, "onStartLoading()");
		if (data != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(data);
		}

		if (takeContentChanged() || data == null) {
			// When the observer detects a change, it should call onContentChanged()
			// on the Loader, which will cause the next call to takeContentChanged()
			// to return true. If this is ever the case (or if the current data is
			// null), we force a new load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		EMP.d(this, "onStopLoading()");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(CashFlowTransactionsResult data) {
		EMP.d(this, "onCanceled()");
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data'
		// if needed.
		onReleaseResources(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		EMP.d(this, "onReset()");
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'data'
		// if needed.
		if (data != null) {
			onReleaseResources(data);
		}
	}

	/**
	 * Helper function to take care of releasing resources associated with an actively loaded data set.
	 */
	@Override
	protected void onReleaseResources(CashFlowTransactionsResult result) {
		EMP.d(this, "onReleaseResources()");
		// Only drops the cached result, when it is the one released. The cursor is not closed here.
		if (data == result) {
			data = null;
		}
	}

	/**
	 * Same parsing as AccountsLoader but without the "all accounts" entry. Returns null on parse
	 * errors or an unsuccessful reply, and may return an empty list.
	 */
	public List<AccountObject> getAccountObjects() {
		List<AccountObject> data = null;
		try {

			String response = ApiCommands.getDashboardAccounts();

			JsonParser parser = new JsonParser();
			JsonObject rootObject = parser.parse(response).getAsJsonObject();
			if (rootObject.has("success") && rootObject.get("success").getAsBoolean() && rootObject.has("result")) {

				JsonElement accounts = rootObject.get("result").getAsJsonObject().get("Accounts");
				Type type = new TypeToken<List<AccountObject>>() {
				}.getType();
				data = new Gson().fromJson(accounts, type);
				if (data != null) {
					for (int i = 0; i < data.size(); i++) {
						// An account's own cash flow keeps its currency; the dashboard shows RUR only.
						if (bundle.getBoolean(KEY_DASHBOARD) && !data.get(i).getCurrency().equals("RUR")) {
							data.remove(i);
							i--;
						}
					}
				}

			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return data;

	}

	/**
	 * Результат загрузки операций. Must be immutable !
	 */
	public static class CashFlowTransactionsResult {

		/**
		 * Fields are final, but the lists are stored as passed. Callers must not change them after
		 * construction.
		 */
		public final ArrayList<TransactionObject> transactions;
		public final List<GraphUtils.GraphData> graphDatas;
		public final List<AccountObject> accounts;
		public final boolean hasMore;
		public final String filterId;
		public final long startDate;
		public final long endDate;
		public final int page;
		public final TransactionInfo transactionInfo;

		public CashFlowTransactionsResult(ArrayList<TransactionObject> orders, List<GraphUtils.GraphData> graphDatas,
				List<AccountObject> accounts, boolean hasMore, long startDate, String filterId, long endDate, int page,
				TransactionInfo transactionInfo) {
			transactions = orders;
			this.graphDatas = graphDatas;
			this.accounts = accounts;
			this.hasMore = hasMore;
			this.startDate = startDate;
			this.endDate = endDate;
			this.filterId = filterId;
			this.page = page;
			this.transactionInfo = transactionInfo;
		}
	}
}
