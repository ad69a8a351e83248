/*
 * Shows a hotel booking card with a price teaser, check-in and check-out date fields, a provider
 * logo and a search action that opens the provider's booking URL. Colours, logo, price text and
 * date format are computed lazily on bind and cached in fields. Dates come from the constructor
 * or, if either is missing, from user preferences clamped to today onward. Click and date-set
 * listeners share one calendar and the id of the last tapped date field. Each picked date is
 * written to the preferences, the view tags, the shown text and the date fields, and the other
 * date is moved to keep check-out after check-in.
 */
package com.garsavex.sscdisplay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.DeviceInfo;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class SscAccommodationBookingFormItem extends SscDisplayItem<SscAccommodationBookingFormItem.SscAccommodationBookingFormItemHolder>
{
    private static final String BOOKING_URL_LABEL_CHAPTER = "CHAPTER";

    /**
     * Shared by both listeners: onClick loads it from a field's tag to open the picker there, and
     * onDateSet reuses it to build the picked date.
     */
    private final Calendar mCalendar = GregorianCalendar.getInstance();

    private int mGuideId;
    private DateFormat mDateFormat;
    private String mUrl;
    private String mCurrencyCode;
    private AccommodationBookingProvider mProvider;
    private int mBackgroundColor;
    private int mAccentColor;
    private double mFromPrice;
    private String mFromPriceFormatted;
    private int mLogoResId;
    /**
     * Id of the date field whose picker is open; 0 after any click on a non-date view, in which
     * case onDateSet changes nothing.
     */
    private int mClickedDateFieldId;
    private Date checkInDate;
    private Date checkOutDate;

    /**
     * Either date may be null; if either is null, the first bind replaces both with dates built
     * from the preferences.
     */
    public SscAccommodationBookingFormItem (final AccommodationBookingProvider provider, double fromPrice, final int guideId,
            final String currencyCode, final String url, final Date checkInDate, final Date checkOutDate)
    {
        super(null, null, 0);

        mProvider = provider;
        mFromPrice = fromPrice;
        mGuideId = guideId;
        mCurrencyCode = currencyCode;
        mUrl = url;
        this.checkInDate = checkInDate;
        this.checkOutDate = checkOutDate;
    }

    @Override
    public int getItemLayoutId()
    {
        return R.layout.ssc_accommodation_booking_form_card;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (final View view)
    {
        return new SscAccommodationBookingFormItemHolder(view);
    }

    @Override
    public void onBindViewHolder (final SscAccommodationBookingFormItemHolder holder)
    {
        // The application context only formats text and resolves resources; dialogs and activities
        // use the clicked view's own context.
        final Context context = holder.itemView.getContext().getApplicationContext();

        // Each cached value is computed on the first bind only; zero and null mean not yet
        // computed, so a helper result of 0 is computed again on every bind.
        if (mDateFormat == null)
        {
            mDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }

        if (mFromPriceFormatted == null)
        {
            mFromPriceFormatted = AccommodationBookingHelper.getFormattedPrice(mFromPrice, mCurrencyCode, context, true);
        }

        if (mBackgroundColor == 0)
        {
            mBackgroundColor = AccommodationBookingHelper.getBackgroundColor(mProvider, context);
        }

        if (mAccentColor == 0)
        {
            mAccentColor = AccommodationBookingHelper.getAccentColor(mProvider, context);
        }

        if (mLogoResId == 0)
        {
            mLogoResId = AccommodationBookingHelper.getLightLogoResId(mProvider);
        }

        // Layouts differ: when a combined title-and-teaser view exists, the price goes into it;
        // otherwise the separate teaser is shown with the price or hidden without one.
        if (holder.mTitleAndTeaser != null)
        {
            if (!TextUtils.isEmpty(mFromPriceFormatted))
            {
                holder.mTitleAndTeaser.setText(context.getString(R.string.accommodation_booking_form_card_title_and_teaser, mFromPriceFormatted));
            }
            else
            {
                holder.mTitleAndTeaser.setText(R.string.accommodation_booking_form_card_title);
            }
        }
        else
        {
            if (!TextUtils.isEmpty(mFromPriceFormatted))
            {
                holder.mTeaser.setText(context.getString(R.string.accommodation_booking_price_teaser, mFromPriceFormatted));
                holder.mTeaser.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mTeaser.setVisibility(View.GONE);
            }
        }

        if (holder.mCallToActionContainer != null)
        {
            holder.mCallToActionContainer.setBackgroundColor(mAccentColor);
        }

        holder.mContentContainer.setBackgroundColor(mBackgroundColor);

        if (holder.mCheckInDateIcon != null)
        {
            holder.mCheckInDateIcon.setColorFilter(mAccentColor);
        }

        if (holder.mCheckOutDateIcon != null)
        {
            holder.mCheckOutDateIcon.setColorFilter(mAccentColor);
        }

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        // Only runs while a date is null; once set here, later binds reuse the same dates even
        // across days.
        if (checkInDate == null || checkOutDate == null)
        {
            final long currentTime = System.currentTimeMillis();
            // A stored value of 0 means no preferred date, so check-in falls back to now.
            long checkInTime = preferences.getPreferredAccommodationBookingCheckInDate();

            if (checkInTime == 0)
            {
                checkInTime = currentTime;
            }

            // Compares whole days since the epoch in UTC, since DAYS.convert truncates. For
            // example, stored day 100 against today day 101 resets check-in to now and clears the
            // stored value so it is not read again.
            if (TimeUnit.DAYS.convert(checkInTime, TimeUnit.MILLISECONDS) < TimeUnit.DAYS.convert(currentTime, TimeUnit.MILLISECONDS))
            {
                checkInTime = currentTime;
                preferences.setPreferredAccommodationBookingCheckInDate(0);
            }

            long checkOutTime = preferences.getPreferredAccommodationBookingCheckOutDate();

            if (checkOutTime == 0)
            {
                checkOutTime = checkInTime + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            }

            // Check-out must fall on a later UTC day than check-in. For example, check-in day 101
            // with check-out day 101 gives check-out = check-in + 86,400,000 ms, and the stored
            // check-out is cleared.
            if (TimeUnit.DAYS.convert(checkOutTime, TimeUnit.MILLISECONDS) <= TimeUnit.DAYS.convert(checkInTime, TimeUnit.MILLISECONDS))
            {
                checkOutTime = checkInTime + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                preferences.setPreferredAccommodationBookingCheckOutDate(0);
            }

            checkInDate = new Date(checkInTime);
            checkOutDate = new Date(checkOutTime);
        }

        holder.mCheckInDateValue.setText(mDateFormat.format(checkInDate));
        holder.mCheckOutDateValue.setText(mDateFormat.format(checkOutDate));

        // Layouts without a container make the date text view itself the tap target; the same
        // choice is made again inside onDateSet.
        View checkInDateSelector;

        if (holder.mCheckInDateContainer != null)
        {
            checkInDateSelector = holder.mCheckInDateContainer;
        }
        else
        {
            checkInDateSelector = holder.mCheckInDateValue;
        }

        View checkOutDateSelector;

        if (holder.mCheckOutDateContainer != null)
        {
            checkOutDateSelector = holder.mCheckOutDateContainer;
        }
        else
        {
            checkOutDateSelector = holder.mCheckOutDateValue;
        }

        // The tags carry the shown dates to onClick, which opens each picker on its tagged date.
        checkInDateSelector.setTag(checkInDate);
        checkOutDateSelector.setTag(checkOutDate);

        if (mLogoResId != 0)
        {
            holder.mProviderLogo.setImageResource(mLogoResId);
            holder.mProviderLogo.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.mProviderLogo.setVisibility(View.GONE);
        }

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet (final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
            {
                // We use the existing calendar
                mCalendar.set(year, monthOfYear, dayOfMonth);

                // set(year, month, day) leaves the time fields from the tag date loaded in
                // onClick, so the picked date keeps that time of day.
                Date timeViewDateValue = mCalendar.getTime();
                long timeViewDateLongValue = timeViewDateValue.getTime();

                View timeViewDateContainer;
                View anotherTimeViewDateContainer;

                if (holder.mCheckInDateContainer != null)
                {
                    timeViewDateContainer = holder.mCheckInDateContainer;
                }
                else
                {
                    timeViewDateContainer = holder.mCheckInDateValue;
                }

                if (holder.mCheckOutDateContainer != null)
                {
                    anotherTimeViewDateContainer = holder.mCheckOutDateContainer;
                }
                else
                {
                    anotherTimeViewDateContainer = holder.mCheckOutDateValue;
                }

                // Picked date as a whole UTC day number, compared below with the other date's day
                // number.
                final long timeViewDateDays = TimeUnit.DAYS.convert(timeViewDateLongValue, TimeUnit.MILLISECONDS);

                switch (mClickedDateFieldId)
                {
                    case R.id.accommodation_booking_form_card_check_in_date_value:
                    case R.id.accommodation_booking_form_card_check_in_container:
                        // Reads the stored preference rather than the checkOutDate field, so a
                        // cleared preference yields day 0 and always forces check-out to move.
                        long anotherTimeViewDateDays = TimeUnit.DAYS.convert(preferences.getPreferredAccommodationBookingCheckOutDate(), TimeUnit.MILLISECONDS);

                        preferences.setPreferredAccommodationBookingCheckInDate(timeViewDateLongValue);
                        holder.mCheckInDateValue.setText(mDateFormat.format(timeViewDateValue));
                        timeViewDateContainer.setTag(timeViewDateValue);
                        checkInDate = timeViewDateValue;

                        // For example, picking check-in day 110 while the stored check-out is day
                        // 108 moves check-out to the picked time plus one day, about day 111, and
                        // stores it.
                        if (anotherTimeViewDateDays == 0 || anotherTimeViewDateDays <= timeViewDateDays)
                        {
                            timeViewDateValue = new Date(timeViewDateLongValue + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                            holder.mCheckOutDateValue.setText(mDateFormat.format(timeViewDateValue));
                            anotherTimeViewDateContainer.setTag(timeViewDateValue);
                            checkOutDate = timeViewDateValue;
                            preferences.setPreferredAccommodationBookingCheckOutDate(timeViewDateValue.getTime());
                        }

                        break;
                    case R.id.accommodation_booking_form_card_check_out_date_value:
                    case R.id.accommodation_booking_form_card_check_out_container:
                        // Mirror of the check-in case: a shown check-in on or after the new
                        // check-out day is moved to the day before check-out.
                        anotherTimeViewDateDays = TimeUnit.DAYS.convert(checkInDate.getTime(), TimeUnit.MILLISECONDS);

                        preferences.setPreferredAccommodationBookingCheckOutDate(timeViewDateLongValue);

                        holder.mCheckOutDateValue.setText(mDateFormat.format(timeViewDateValue));
                        anotherTimeViewDateContainer.setTag(timeViewDateValue);
                        checkOutDate = timeViewDateValue;

                        // For example, picking check-out day 105 while check-in is day 107 moves
                        // check-in to one day before the picked time, about day 104, and stores
                        // it.
                        if (anotherTimeViewDateDays == 0 || anotherTimeViewDateDays >= timeViewDateDays)
                        {
                            timeViewDateValue = new Date(timeViewDateLongValue - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                            holder.mCheckInDateValue.setText(mDateFormat.format(timeViewDateValue));
                            timeViewDateContainer.setTag(timeViewDateValue);
                            checkInDate = timeViewDateValue;
                            preferences.setPreferredAccommodationBookingCheckInDate(timeViewDateValue.getTime());
                        }

                        break;
                }
            }
        };

        final View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick (final View view)
            {
                final Context activityContext = view.getContext();
                final int viewId;

                // Cleared first so a search click leaves no stale field id for a later onDateSet.
                mClickedDateFieldId = 0;

                switch (view.getId())
                {
                    case R.id.accommodation_booking_form_card_check_in_date_value:
                    case R.id.accommodation_booking_form_card_check_in_container:
                        viewId = view.getId();

                        // We use the existing calendar
                        mCalendar.setTime((Date) view.getTag());

                        // The picker opens on the tagged date. Its minimum date is midnight UTC of
                        // the current day for check-in, and of the next day for check-out.
                        final DatePickerDialog checkInDatePickerDialog = new DatePickerDialog(activityContext, dateSetListener,
                                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                        // We disable all prior days before now
                        checkInDatePickerDialog.getDatePicker().setMinDate(
                                TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS), TimeUnit.DAYS));

                        checkInDatePickerDialog.show();

                        // show() does not block, so the field id is recorded before the user can
                        // pick and onDateSet reads it later.
                        mClickedDateFieldId = viewId;

                        break;
                    case R.id.accommodation_booking_form_card_check_out_date_value:
                    case R.id.accommodation_booking_form_card_check_out_container:
                        viewId = view.getId();

                        // We use the existing calendar
                        mCalendar.setTime((Date) view.getTag());

                        final DatePickerDialog checkOutDatePickerDialog = new DatePickerDialog(activityContext, dateSetListener,
                                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

                        // We disable all prior days before tomorrow
                        checkOutDatePickerDialog.getDatePicker().setMinDate(
                                TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS) + 1, TimeUnit.DAYS));

                        checkOutDatePickerDialog.show();

                        mClickedDateFieldId = viewId;

                        break;
                    case R.id.accommodation_booking_form_card_search_selector:
                    case R.id.accommodation_booking_form_card_search_button:
                        // Logs the hotel booking click for the current guide, then opens the
                        // booking URL labelled with the chapter label and guide id in an
                        // external-URL intent.
                        AnalyticsManager.getInstance().logHotelBookingClicked(null, DataController.getInstance().getCurrentGuide());
                        activityContext.startActivity(
                                ActivityHelper.createExternalUrlIntent(AccommodationBookingHelper.getFormattedBookingUrl(mUrl, BOOKING_URL_LABEL_CHAPTER, mGuideId, context))
                        );

                        break;
                }
            }
        };

        // Search button and selector exist only in some layouts; the button also takes the accent
        // colour as its selector background.
        if (holder.mSearchButton != null)
        {
            ViewHelper.setSelectorBackgroundColor(holder.mSearchButton, mAccentColor);
            holder.mSearchButton.setOnClickListener(clickListener);
        }

        if (holder.mSearchSelector != null)
        {
            holder.mSearchSelector.setOnClickListener(clickListener);
        }

        // Listeners are set again on every bind, each time as new instances closing over the
        // current holder.
        checkInDateSelector.setOnClickListener(clickListener);
        checkOutDateSelector.setOnClickListener(clickListener);
    }

    @Override
    public boolean isHeader ()
    {
        // Shown as a header only on phones.
        return DeviceInfo.getFormFactor() == FormFactor.PHONE;
    }

    @Override
    public int getSpanCount(int maxSpanCount)
    {
        // Takes one span on tablets and the full row elsewhere.
        return DeviceInfo.getFormFactor() == FormFactor.TABLET ? 1 : maxSpanCount;
    }

    /**
     * These are the constructor dates, or the ones derived on first bind; they stay null if none
     * were passed and no bind has run. Picker changes update these fields as well as the
     * preferences and view tags.
     */
    public Date getCheckInDate()
    {
        return checkInDate;
    }

    public Date getCheckOutDate()

    {
        return checkOutDate;
    }

    // ------------------------------------------------------------------------
    // PROTECTED STATIC FINAL CLASS
    // ------------------------------------------------------------------------

    protected static final class SscAccommodationBookingFormItemHolder extends RecyclerView.ViewHolder
    {
        private View mContentContainer;
        private View mCallToActionContainer;
        private TextView mTeaser;
        private TextView mTitleAndTeaser;
        private View mCheckInDateContainer;
        private TextView mCheckInDateValue;
        private ImageView mCheckInDateIcon;
        private View mCheckOutDateContainer;
        private TextView mCheckOutDateValue;
        private ImageView mCheckOutDateIcon;
        private ImageView mProviderLogo;
        private View mSearchSelector;
        private View mSearchButton;

        /**
         * Several views may be missing depending on the layout, and bind checks each optional one
         * for null before use; the date value views, content container and logo must exist.
         */
        public SscAccommodationBookingFormItemHolder (final View view)
        {
            super(view);

            mContentContainer = view.findViewById(R.id.accommodation_booking_form_card_content_container);
            mCallToActionContainer = view.findViewById(R.id.accommodation_call_to_action_container);
            mTeaser = (TextView) view.findViewById(R.id.accommodation_booking_form_card_teaser);
            mTitleAndTeaser = (TextView) view.findViewById(R.id.accommodation_booking_form_card_title_and_teaser);
            mCheckInDateContainer = view.findViewById(R.id.accommodation_booking_form_card_check_in_container);
            mCheckInDateValue = (TextView) view.findViewById(R.id.accommodation_booking_form_card_check_in_date_value);
            mCheckInDateIcon = (ImageView) view.findViewById(R.id.accommodation_booking_form_card_check_out_date_icon);
            mCheckOutDateContainer = view.findViewById(R.id.accommodation_booking_form_card_check_out_container);
            mCheckOutDateValue = (TextView) view.findViewById(R.id.accommodation_booking_form_card_check_out_date_value);
            mCheckOutDateIcon = (ImageView) view.findViewById(R.id.accommodation_booking_form_card_check_in_date_icon);
            mProviderLogo = (ImageView) view.findViewById(R.id.accommodation_booking_form_card_provider_logo);
            mSearchSelector = view.findViewById(R.id.accommodation_booking_form_card_search_selector);
            mSearchButton = view.findViewById(R.id.accommodation_booking_form_card_search_button);
        }
    }
}
