/*
 * Shows a list of payments in a RecyclerView, with an optional trailing loading row that
 * showFooter() and hideFooter() switch on and off. Each payment row is bound by fill() from a
 * Payment inside an AffairsObject_v2, and the list type decides which action buttons the row
 * shows. Dragging a row's info container left slides it over the visible action buttons; releasing
 * it either flings it fully open or closed, or snaps it to a whole button step. A tap without
 * movement, and each button press, are passed to the PaymentActionListener together with the
 * holder, whose paymentOrders field gives the listener the bound item.
 */
package ru.rennezo.beat24.payments.list;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.utils.FadingTextView;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

public class PaymentsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private PaymentActionListener paymentActionListener;
	private List<AffairsObject_v2> payments;
	private PaymentsListFragment.TYPE type;
	/**
	 * Starts true, so a new adapter shows only the loading row until payments arrive or
	 * hideFooter() is called.
	 */
	private boolean showFooter = true;
	private String searchWord;

	public PaymentsListAdapter(PaymentActionListener  paymentActionListener, PaymentsListFragment.TYPE type, String searchWord) {
		this.paymentActionListener = paymentActionListener;
		this.type = type;
		this.searchWord = searchWord;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		if (viewType == 1) {
			ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payments_list_item_copy, parent, false), type);
			holder.setPaymentActionListener(paymentActionListener);
			viewHolder = holder;
		} else if (viewType == 2) {
			viewHolder = new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_m_footer, parent, false));
		}
		return viewHolder;
	}

	@Override
	public int getItemViewType(int position) {
		// When the footer is shown it takes the last position: with 5 payments the count is 6 and
		// position 5 gets type 2, while positions 0 to 4 get type 1.
		return showFooter ? position == getItemCount() - 1 ? 2 : 1 : 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Footer rows have no data, so only type 1 holders are filled; payments.get(position) is
		// reached only for positions below the payment count.
		if (getItemViewType(position) == 1) {
			((ViewHolder) holder).fill(payments.get(position), searchWord);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so before setPayments() is called the adapter holds just
		// the footer, or nothing if it is hidden.
		return (payments == null ? 0 : payments.size()) + (showFooter ? 1 : 0);
	}

	public void setPayments(List<AffairsObject_v2> payments) {
		this.payments = payments;
		EMP.d(this, "setPayments(" + (payments != null ? payments.size() : null) + ");");
		// Rebinds every row, so there is no diffing against the previous list.
		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
		public final PaymentsListFragment.TYPE type;
		private ImageView state;
		private TextView amount;
		private TextView counteragent;
		private FadingTextView description;
		private View infoContainer;
		private ViewGroup buttonsContainer;
		private RelativeLayout.LayoutParams params;
		private PaymentActionListener paymentActionListener;
		public AffairsObject_v2 paymentOrders;
		/**
		 * Obtained lazily on the first touch event and released after a release that does not
		 * fling.
		 */
		private VelocityTracker velocityTracker;
		/**
		 * Both velocity limits come from ViewConfiguration scaled for the screen, in pixels per
		 * second, and match the units used by computeCurrentVelocity(1000, ...).
		 */
		private final int minimumVelocity;
		private final int maximumVelocity;

		public ViewHolder(View itemView, PaymentsListFragment.TYPE type) {
			super(itemView);
			this.type = type;
			state = (ImageView) itemView.findViewById(R.id.payments_list_item_state);
			amount = (TextView) itemView.findViewById(R.id.payments_list_item_amount);
			counteragent = (TextView) itemView.findViewById(R.id.textViewCompanyName);
			description = (FadingTextView) itemView.findViewById(R.id.payments_list_item_description);
			buttonsContainer = (ViewGroup) itemView.findViewById(R.id.payments_list_item_buttons_container);
			infoContainer = itemView.findViewById(R.id.payments_list_item_info_container);
			infoContainer.setOnClickListener(this);
			infoContainer.setOnTouchListener(this);
			params = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
			itemView.findViewById(R.id.payment_reject).setOnClickListener(this);
			itemView.findViewById(R.id.payment_repeat).setOnClickListener(this);
			itemView.findViewById(R.id.payment_withdraw).setOnClickListener(this);
			itemView.findViewById(R.id.payment_sign).setOnClickListener(this);
			applyFont();
			final ViewConfiguration configuration = ViewConfiguration.get(itemView.getContext());
			minimumVelocity = configuration.getScaledMinimumFlingVelocity();
			maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		}

		public void applyFont() {
			MainApplication.getFontManager(itemView.getContext()).apply(description, FontManager.TYPEFACE.OPENSANS_LIGHT);
			MainApplication.getFontManager(itemView.getContext()).apply(amount, FontManager.TYPEFACE.ROBOTO_REGULAR);
		}

		public void fill(final AffairsObject_v2 data, String searchWord) {
			// Holders are recycled, so the swipe offset left by an earlier row is cleared before
			// new data is shown.
			params.leftMargin = 0;
			infoContainer.setLayoutParams(params);
			paymentOrders = data;
			// The amount always gets two decimals with a dot, for example 1500.5 becomes
			// "1500.50", and then the currency symbol is appended.
			amount.setText(String.format(Locale.ENGLISH,"%.2f", ((Payment)data.item).amount));
			amount.append(Symbols.getCurrency(((Payment)data.item).currency));
			description.setText(((Payment)data.item).description);
			counteragent.setText(((Payment)data.item).corrFullname);
			if (type == PaymentsListFragment.TYPE.CURRENT) {
				state.setImageResource(R.drawable.ic_action_write_blue);
				// In the CURRENT list every button starts hidden and is then shown only by the
				// status checks below; in other lists only repeat is shown.
				buttonsContainer.findViewById(R.id.payment_reject).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.payment_repeat).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.payment_withdraw).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.payment_sign).setVisibility(View.GONE);
				if (!"new".equals(((Payment)data.item).status)) {
					buttonsContainer.findViewById(R.id.payment_repeat).setVisibility(View.VISIBLE);
					state.setImageResource(R.drawable.ic_payment_for_send);
				}
				if (!"end".equals(((Payment)data.item).status) && ((Payment)data.item).signStatus != "Signed") {
				}
				// Withdraw is offered for signed payments whose status is not "end".
				if (!"end".equals(((Payment)data.item).status) && "Signed".equals(((Payment)data.item).signStatus)) {
					buttonsContainer.findViewById(R.id.payment_withdraw).setVisibility(View.VISIBLE);
				}
			} else {
				state.setImageResource(R.drawable.ic_action_paid);
				buttonsContainer.findViewById(R.id.payment_reject).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.payment_repeat).setVisibility(View.VISIBLE);
				buttonsContainer.findViewById(R.id.payment_withdraw).setVisibility(View.GONE);
				buttonsContainer.findViewById(R.id.payment_sign).setVisibility(View.GONE);
			}

			// highlight the search match in the counteragent name
			if (!TextUtils.isEmpty(searchWord)) {
                // The match is case-insensitive and is searched in the name with HTML markup
                // resolved. For name "Acme Trade" and search "trade", s is 5 and e is 10, so
                // characters 5 to 9 get a light blue background and white text. If there is no
                // match, the plain name set above stays.
                int s = Html.fromHtml(((Payment) data.item).corrFullname.toLowerCase()).toString().indexOf(searchWord.toLowerCase());
                if (s != -1) {
                    int e = s + searchWord.length();
                    Spannable spanna = new SpannableString(((Payment) data.item).corrFullname);
                    spanna.setSpan(new BackgroundColorSpan(Color.parseColor("#7dd3f7")), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spanna.setSpan(new ForegroundColorSpan(Color.WHITE), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    counteragent.setText(spanna);
                }
            }
		}

		public void setPaymentActionListener(PaymentActionListener paymentActionListener) {
			this.paymentActionListener = paymentActionListener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.payment_repeat:
				paymentActionListener.repeatPayment(this);
				break;
			case R.id.payment_reject:
				paymentActionListener.rejectPayment(this);
				break;
			case R.id.payment_withdraw:
				paymentActionListener.withdrawPayment(this);
				break;
			case R.id.payment_sign:
				paymentActionListener.signPayment(this);
				break;
			default:
				break;
			}
		}

        /**
         * Animates the info container back to offset 0 over 150 ms, from whatever offset it has,
         * closing the revealed buttons.
         */
        public void resetSwipe() {
            ValueAnimator animation = ValueAnimator.ofInt(params.leftMargin, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(150);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.leftMargin = (int) animation.getAnimatedValue();
                    infoContainer.setLayoutParams(params);
                }
            });
            animation.start();
        }

		/**
		 * touchX and touchY keep the negated coordinates of the down event, while dX and dY hold
		 * the negated coordinates of the last event handled, so that adding the new raw
		 * coordinates gives the movement since then.
		 */
		float touchX, touchY;
		float downX;
		float dX, dY, mTouchSlop;

		// swipes the info container left to reveal the action buttons; a tap opens the payment
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final ViewConfiguration configuration = ViewConfiguration.get(v.getContext());
			// The slop is the distance a finger may move and still count as a tap.
			mTouchSlop = configuration.getScaledTouchSlop();
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Fixing the width to the measured width makes later changes to leftMargin move
				// the container sideways rather than resize it.
				params.width = infoContainer.getMeasuredWidth();
				infoContainer.setLayoutParams(params);
				downX = event.getRawX();
				dX = -downX;
				dY = -event.getRawY();
				touchX = dX;
				touchY = dY;
				// Returning true on down is what makes the view receive the following move and up
				// events.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Without any move event dX still equals touchX, so the difference is zero and the
				// release counts as a tap; a cancel never opens the payment.
				if (Math.abs(touchX - dX) <= mTouchSlop && Math.abs(touchY - dY) <= mTouchSlop && event.getAction() != MotionEvent.ACTION_CANCEL) {
					paymentActionListener.openPayment(this);
				}
				int childNum = getVisibleChildCount(buttonsContainer);
				// Returning here before step is computed also keeps the division below from
				// running with zero buttons.
				if (childNum == 0) {
					return false;
				}
				final VelocityTracker velocityTracker = this.velocityTracker;
				// The width is divided as integers before becoming a float: 301 pixels and 3
				// buttons give a step of 100.
				final float step = buttonsContainer.getMeasuredWidth() / childNum;
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				int velocityY = (int) velocityTracker.getYVelocity();
				// A fast horizontal release opens the row fully if the finger ended left of where
				// it went down, and closes it otherwise. This branch returns without recycling the
				// tracker, so the same tracker goes on collecting events into the next gesture.
				if (Math.abs(velocityX) > minimumVelocity) {
					animateTo(event.getRawX() - downX < 0 ? -step * childNum : 0, 150);
					return true;
				}
				if (this.velocityTracker != null) {
					this.velocityTracker.recycle();
					this.velocityTracker = null;
				}
				// A slow release on a part-open row snaps to the nearest whole button. With step
				// 100 and leftMargin -140, -1.4 rounds to -1 and the row settles at -100.
				if (params.leftMargin < 0 && params.leftMargin > -buttonsContainer.getMeasuredWidth()) {
					int visible = Math.round(params.leftMargin / step);
					animateTo(visible * step, 100);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				dX += event.getRawX();
				dY += event.getRawY();
				// The row moves 1.5 times as far as the finger: a 20 pixel drag to the left moves
				// it 30 pixels. The result is cut to an int and then kept between minus the
				// buttons width and 0.
				params.leftMargin += dX * 1.5;
				if (params.leftMargin > 0) {
					params.leftMargin = 0;
				}
				if (params.leftMargin < -buttonsContainer.getMeasuredWidth()) {
					params.leftMargin = -buttonsContainer.getMeasuredWidth();
				}
				infoContainer.setLayoutParams(params);
				// Stores the negated current position, so the next move adds only the new
				// movement.
				dX = -event.getRawX();
				dY = -event.getRawY();
				return true;
			}
			return false;
		}

		ValueAnimator valueAnimator;

		private void animateTo(float targetX, int duration) {
			// A running animation is cancelled first, so two animators never write leftMargin at
			// the same time.
			if (valueAnimator != null && valueAnimator.isRunning()) {
				valueAnimator.cancel();
				valueAnimator = null;
			}
			valueAnimator = ValueAnimator.ofInt(params.leftMargin, (int) targetX);
			valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			valueAnimator.setDuration(duration);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					params.leftMargin = (int) animation.getAnimatedValue();
					infoContainer.setLayoutParams(params);
				}
			});
			valueAnimator.start();
		}

		/**
		 * Counts only children with VISIBLE state; GONE and INVISIBLE buttons are left out, so the
		 * snap step follows the buttons that fill() has shown.
		 */
		private int getVisibleChildCount(ViewGroup viewGroup) {
			int childNum = viewGroup.getChildCount();
			if (childNum == 0) {
				return 0;
			}
			int visibleChildNum = 0;
			for (int i = 0; i < childNum; i++) {
				if (viewGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
					visibleChildNum++;
				}
			}
			return visibleChildNum;
		}

		// ts is in seconds; returns a date, "yesterday" or hours and minutes ago in Russian
		private static String getTimeString(long ts) {
			// Age in seconds. More than one whole day gives the date as dd.MM.yyyy, exactly one
			// whole day gives "Вчера", and less than a day builds hours and minutes.
			long delta = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - ts;
			long d = TimeUnit.SECONDS.toDays(delta);
			if (d > 1) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(TimeUnit.SECONDS.toMillis(ts));
				return formatterFull.format(c.getTime());
			} else if (d == 1) {
				return "Вчера";
			}
			delta = delta - TimeUnit.DAYS.toSeconds(d);
			long h = TimeUnit.SECONDS.toHours(delta);
			delta = delta - TimeUnit.HOURS.toSeconds(h);
			long minutes = TimeUnit.SECONDS.toMinutes(delta);
			StringBuilder builder = new StringBuilder();
			// Hours and minutes take the Russian noun form their number requires. For example, 3
			// hours 22 minutes gives "3 часа 22 минуты", while 11 to 20 minutes always take
			// "минут". Less than a minute gives an empty string.
			if (h == 1 || h == 21) {
				builder.append(h).append(" час ");
			} else if (h == 2 || h == 3 || h == 4 || h == 22 || h == 23) {
				builder.append(h).append(" часа ");
			} else if (h != 0) {
				builder.append(h).append(" часов ");
			}
			long m = minutes % 10;
			if (minutes >= 10 && minutes <= 20) {
				builder.append(minutes).append(" минут");
			} else if (m == 1) {
				builder.append(minutes).append(" минута");
			} else if (m == 2 || m == 3 || m == 4) {
				builder.append(minutes).append(" минуты");
			} else if (minutes != 0) {
				builder.append(minutes).append(" минут");
			}
			return builder.toString();
		}

		/**
		 * SimpleDateFormat keeps internal state while formatting, so calls to this shared instance
		 * have to stay on one thread.
		 */
		static final SimpleDateFormat formatterFull = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
	}

	public static class FooterViewHolder extends RecyclerView.ViewHolder {

		public FooterViewHolder(View itemView) {
			super(itemView);
			// The loader image is sized by MainApplication, and its background frame animation
			// starts as soon as the footer holder is created.
			ImageView loaderProgress = (ImageView) itemView.findViewById(R.id.imageView);
			MainApplication.setLoaderSize(loaderProgress);
			AnimationDrawable drawable = (AnimationDrawable) loaderProgress.getBackground();
			drawable.start();
		}
	}

	public void showFooter() {
		showFooter = true;
		// The footer row is added back as the last position and every row is rebound.
		notifyDataSetChanged();
	}
	public void hideFooter() {
		showFooter = false;
		notifyDataSetChanged();
	}
	/**
	 * Every callback receives the holder, so the handler reads the payment from paymentOrders and
	 * can call resetSwipe() on the row.
	 */
	public interface PaymentActionListener {
		void repeatPayment(ViewHolder holder);

		void signPayment(ViewHolder holder);

		void rejectPayment(ViewHolder holder);

		void withdrawPayment(ViewHolder holder);

		void openPayment(ViewHolder holder);
	}
}
