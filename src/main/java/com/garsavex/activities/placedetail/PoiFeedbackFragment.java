/*
 * Lets a user suggest corrections to one place in a guide and send them as a single feedback
 * request. On a fresh start it loads the place's details in the background and turns the loaded
 * event into an ordered list of feedback items. It renders each item as a row tagged with that
 * item, and the text watcher writes edits back to the item through the tag. After a restore, the
 * saved items are shown again without reloading. The send action is enabled only while some item
 * reports a change, and the network listener reports the result back through EventBus as a
 * completion event handled on the main thread.
 */
package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.PickCoordinatesActivity;
import com.garsavex.activities.PickCoordinatesFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Asyncer;
import com.garsavex.helpers.Pair;
import com.garsavex.map.provider.MapIcon;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.Texts;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.ContentFeedbackRequest;
import com.garsavex.network.api.ContentFeedbackResponse;
import com.garsavex.view.ClickableCheckedTextView;
import com.garsavex.view.ScrollViewFocusScroller;
import com.garsavex.view.ViewTextWatcher;
import com.garsavex.view.ViewTextWatcherProxy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements ViewTextWatcher so that both the email field and every editable item field report
 * their edits to onTextChanged, which tells them apart by the view's tag.
 */
public class PoiFeedbackFragment extends AbstractFragment implements ViewTextWatcher {

    /**
     * These keys are used by newIntent and by onSaveInstanceState, and parseArguments reads them
     * from whichever bundle applies.
     */
    private static final String KEY_GUIDE = "KEY_GUIDE";
    private static final String KEY_LOCATION_ID = "KEY_LOCATION_ID";
    private static final String KEY_FEEDBACK_ITEMS = "KEY_FEEDBACK_ITEMS";
    private static final String KEY_EMAIL = "KEY_EMAIL";
    /**
     * Request code for the coordinate picker started from the coordinates row, and matched again
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_COORDINATES = 1;

    /**
     * Maps each fact type offered for correction to a label string resource (first) and an icon
     * drawable (second).
     */
    private static final Map<FactType, Pair<Integer, Integer>> FACT_TYPES_TO_NAME_AND_ICON;

    static {
        // A LinkedHashMap keeps insertion order, and that order becomes the on-screen order of the
        // fact rows built in onEventMainThread.
        FACT_TYPES_TO_NAME_AND_ICON = new LinkedHashMap<>();
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.ADDRESS, Pair.of(R.string.common_address, R.drawable.ic_place_black_24dp));
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.TELEPHONE, Pair.of(R.string.common_telephone, R.drawable.ic_phone_black_24dp));
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.EXTERNAL_LINK, Pair.of(R.string.common_website, R.drawable.ic_web_black_24dp));
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.EMAIL, Pair.of(R.string.common_account_email, R.drawable.ic_email_black_24dp));
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.OPENING_HOURS, Pair.of(R.string.common_opening_hours, R.drawable.ic_access_time_black_24dp));
        FACT_TYPES_TO_NAME_AND_ICON.put(FactType.RATES, Pair.of(R.string.common_rates, R.drawable.ic_attach_money_black_24dp));
    }

    private ScrollView mScrollView;
    private ScrollViewFocusScroller mFocusScroller;
    private View mMainContainer;
    private Guide mGuide;
    private int mLocationId;
    private LinearLayout mItemsContainer;
    /**
     * This is the model for the whole form: rows are built from it, edits are written into it, and
     * it is saved in instance state and sent as the request body.
     */
    private ArrayList<PoiFeedbackItem> mFeedbackItems;
    private TextInputLayout mEmailInputLayout;
    private EditText mEmailInput;
    /**
     * Every EditText wired to this watcher, with the email field first. It is used to hide the
     * keyboard and to attach the focus scroller, and it is rebuilt with each view.
     */
    private List<EditText> mInputs;
    /**
     * Email restored from saved state; it is null on a fresh start.
     */
    private String mEmail;

    @Override
    protected int getContentViewResourceId() {
        // The layout's root must be a ScrollView, because onCreateView casts the content view to
        // one.
        return R.layout.fragment_poi_feedback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseArguments must run before onCreateView, because it sets mFeedbackItems, and
        // onCreateView dereferences that list. It throws if the guide is missing or the location
        // id is not positive.
        parseArguments(savedInstanceState);
        // Needed for the send menu item to be inflated and prepared.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityHelper.lockOrientation(getActivity());
        // Recreated for each new view hierarchy, since onDestroyView clears it along with the
        // views it refers to.
        mInputs = new ArrayList<>();
        setTitle(R.string.poi_feedback_fragment_title);

        //noinspection ConstantConditions
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        // The content starts fully transparent; showFeedbackItems fades it in when called with
        // animate set to true.
        mContentView.setAlpha(0);
        mScrollView = (ScrollView) mContentView;
        mMainContainer = findViewById(R.id.poi_feedback_fragment_main_container);
        mItemsContainer = (LinearLayout) findViewById(R.id.poi_feedback_fragment_items_container);
        mEmailInput = (EditText) findViewById(R.id.poi_feedback_fragment_input_email);
        mInputs.add(mEmailInput);
        mEmailInputLayout = (TextInputLayout) findViewById(R.id.poi_feedback_fragment_input_email_container);
        // Restores text typed before a recreation. On a fresh start this is null and leaves the
        // field empty, and onResume may then fill in the signed-in user's address.
        mEmailInput.setText(mEmail);
        // The proxy forwards this field's text events to this fragment's ViewTextWatcher methods.
        ViewTextWatcherProxy emailProxy = new ViewTextWatcherProxy(mEmailInput);
        emailProxy.setViewTextWatcher(this);
        mFocusScroller = new ScrollViewFocusScroller(mScrollView);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionbar = activity.getSupportActionBar();
        if (supportActionbar != null) {
            supportActionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        // Registering before the load starts ensures a subscriber exists when the
        // PoiDetailLoadedEvent is posted.
        EventBus.getDefault().register(this);
        // An empty list means nothing was restored, so the details are loaded. Restored items are
        // shown straight away instead.
        if (mFeedbackItems.isEmpty()) {
            Asyncer.doAsync(new LoadPoiDetailAsync(mGuide, mLocationId));
        } else {
            showFeedbackItems(mFeedbackItems, true);
        }

        return mContentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.POI_FEEDBACK, getActivity());
        final User user = UserAccountManager.getInstance().getSignedInUser();
        // Fills in the account email only when the field does not already hold a valid address, so
        // a valid address the user typed is kept.
        if (user != null && !hasEmail()) {
            mEmailInput.setText(user.getEmail());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_COORDINATES:
                if (resultCode == Activity.RESULT_OK) {
                    // The pair holds the latitude first and the longitude second.
                    final Pair<Double, Double> coordinates = PickCoordinatesFragment.getActivityResult(data);
                    // Updates the first COORDINATES item, then rebinds without animation. The
                    // rebind reuses the existing rows, so only the row's label text changes.
                    for (PoiFeedbackItem feedbackItem : mFeedbackItems) {
                        if (feedbackItem.itemType == PoiFeedbackItemType.COORDINATES) {
                            final CoordinatesItem coordinatesItem = (CoordinatesItem) feedbackItem;
                            coordinatesItem.setLatitude(coordinates.first);
                            coordinatesItem.setLongitude(coordinates.second);
                            showFeedbackItems(mFeedbackItems, false);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Binds each item to a row, reusing a row already found by its tag and inflating and appending
     * a new one otherwise, so the method can be called again after the items change. If no
     * inflater is available, it does nothing.
     */
    private void showFeedbackItems(final List<PoiFeedbackItem> feedbackItems, final boolean animate) {
        final LayoutInflater inflater = getLayoutInflater();
        if (inflater != null) {
            ClosedStatusItem closedStatusItem = null;
            boolean hadItemView;
            EditText input;
            View itemView;
            for (final PoiFeedbackItem item : feedbackItems) {
                // findViewWithTag matches by the tag's equals, so the item object itself
                // identifies its row.
                itemView = mItemsContainer.findViewWithTag(item);
                hadItemView = itemView != null;
                input = null;
                switch (item.itemType) {
                    case CLOSED_STATUS:
                        // Remembered so the closed-state visibility rule can be applied once every
                        // row exists.
                        final ClosedStatusItem finalClosedStatusItem = closedStatusItem = (ClosedStatusItem) item;
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_closed_status_item, mItemsContainer, false);
                        }
                        // The switch state and listener are set on every bind, including when an
                        // existing row is reused.
                        final Switch itemSwitch = (Switch) itemView.findViewById(R.id.poi_feedback_closed_status_item_switch);
                        itemSwitch.setChecked(closedStatusItem.isClosed());
                        itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                                onClosedStatusChanged(finalClosedStatusItem, isChecked);
                            }
                        });
                        break;
                    case TITLE:
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_editable_text_item, mItemsContainer, false);
                        }
                        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
                        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(item.iconResId);
                        input = ((EditText) itemView.findViewById(R.id.value));
                        // The title row also sets the action bar subtitle to the place's original
                        // name.
                        setSubtitle(item.originalValue);
                        break;
                    case PHOTOS:
                        final PhotosItem photosItem = (PhotosItem) item;
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_photos_item, mItemsContainer, false);
                        }
                        ((ClickableCheckedTextView) itemView.findViewById(R.id.poi_feedback_photos_item_checkbox_cover_photo_incorrect)).setOnCheckedChangeListener(new ClickableCheckedTextView.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(final ClickableCheckedTextView view, final boolean isChecked) {
                                photosItem.setCoverPhotoIncorrect(isChecked);
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        });
                        break;
                    case FACT:
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_editable_text_item, mItemsContainer, false);
                        }
                        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
                        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(item.iconResId);
                        input = ((EditText) itemView.findViewById(R.id.value));
                        break;
                    case COORDINATES:
                        final CoordinatesItem coordinatesItem = (CoordinatesItem) item;
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_coordinates_item, mItemsContainer, false);
                        }
                        // Tints the pin background with the default pin's colour, or with the
                        // secondary accent colour when no icon is found.
                        final MapIcon icon = MapIcon.getForCustomPin(PlaceItemPinType.DEFAULT);
                        ((ImageView) itemView.findViewById(R.id.map_pin_icon_background_shape)).setColorFilter(
                                ContextCompat.getColor(
                                        getActivity(),
                                        icon != null ? icon.getBackgroundColorResId(true) : R.color.color_accent_secondary
                                ),
                                PorterDuff.Mode.MULTIPLY
                        );
                        ((TextView) itemView.findViewById(R.id.action)).setText(getString(
                                                coordinatesItem.hasValidCoordinates() ?
                                                R.string.common_tap_to_change :
                                                R.string.common_tap_to_set)
                        );
                        itemView.findViewById(R.id.primary_tap_detector).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Hides the keyboard and moves focus off the inputs before the
                                // picker opens over this screen.
                                hideSoftTouchKeyboard(null);
                                mMainContainer.requestFocus();
                                // Opens the picker at the item's current coordinates with the
                                // place's original name; the result arrives in onActivityResult.
                                startActivityForResult(
                                        PickCoordinatesActivity.newIntent(
                                                coordinatesItem.getLatitude(), coordinatesItem.getLongitude(),
                                                getOriginalPoiTitle(),
                                                getActivity()
                                        ),
                                        REQUEST_CODE_COORDINATES
                                );
                            }
                        });
                        break;
                    case ADDITIONAL_NOTES:
                        if (!hadItemView) {
                            itemView = inflater.inflate(R.layout.poi_feedback_editable_text_item, mItemsContainer, false);
                        }
                        ((TextView) itemView.findViewById(R.id.name)).setText(item.name);
                        ((ImageView) itemView.findViewById(R.id.icon)).setImageResource(item.iconResId);
                        input = ((EditText) itemView.findViewById(R.id.value));
                        // Only the notes row gets three lines and a hint; its other settings come
                        // from the shared editable-text branch.
                        input.setLines(3);
                        input.setHint(getString(R.string.poi_feedback_additional_notes_item_hint));
                        break;
                }
                // Only the title, fact and notes rows set an input; the other row types have no
                // text field.
                if (input != null) {
                    //noinspection ResourceType
                    input.setInputType(getInputType(item));
                    // On a new row the text is set before the tag and watcher are attached, so the
                    // initial value does not come back through onTextChanged. On a reused row the
                    // existing watcher fires and stores the trimmed text in the item.
                    input.setText(item.getValue());
                    input.setTag(item);
                    // The watcher and the mInputs entry are added once per row, so a rebind does
                    // not produce duplicate callbacks.
                    if (!hadItemView) {
                        new ViewTextWatcherProxy(input).setViewTextWatcher(this);
                        mInputs.add(input);
                    }
                }
                // New rows are tagged with their item and appended in list order.
                // onClosedStatusChanged depends on every child carrying such a tag.
                if (!hadItemView && itemView != null) {
                    itemView.setTag(item);
                    mItemsContainer.addView(itemView);
                }
            }
            // Runs after the loop so that the rows after the closed-status row exist when they are
            // hidden or shown.
            if (closedStatusItem != null) {
                onClosedStatusChanged(closedStatusItem, closedStatusItem.isClosed());
            }
            // Waits 350 ms, then fades in over 350 ms. The check skips the work if the fragment
            // was detached or its view destroyed during the delay.
            if (animate) {
                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && !isViewDestroyed()) {
                            mContentView.animate()
                                    .alpha(1)
                                    .setDuration(350)
                                    .setInterpolator(new AccelerateInterpolator())
                                    .start();
                            for (EditText editText : mInputs) {
                                mFocusScroller.listenTo(editText);
                            }
                        }
                    }
                }, 350);
            }
            // Refreshes the menu so the send item's enabled state matches the current items.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private int getInputType(final PoiFeedbackItem item) {
        // Defaults to multi-line text. Fact rows override it by fact type; for example, TELEPHONE
        // gets the phone class, which brings up a dial-pad keyboard.
        int result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (item.itemType == PoiFeedbackItemType.FACT) {
            final FactType factType = ((FactItem) item).factType;
            switch (factType) {
                case LOCATION_URL:
                case EXTERNAL_LINK:
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                    break;
                case TELEPHONE:
                case FAX:
                    result = InputType.TYPE_CLASS_PHONE;
                    break;
                case EMAIL:
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                    break;
                case ADDRESS:
                    result = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                    break;
            }
        }
        return result;
    }

    /**
     * Marking the place closed hides every row except the closed-status and notes rows, and
     * unmarking it shows them again. The item values are kept either way.
     */
    private void onClosedStatusChanged(final ClosedStatusItem item, final boolean isClosed) {
        item.setClosed(isClosed);

        final int childCount = mItemsContainer.getChildCount();
        View childView;
        PoiFeedbackItemType itemType;
        for (int i = 0; i < childCount; i++) {
            childView = mItemsContainer.getChildAt(i);
            // Casts each child's tag, so every row in the container must be tagged with a
            // PoiFeedbackItem.
            itemType = ((PoiFeedbackItem)childView.getTag()).itemType;
            if (itemType == PoiFeedbackItemType.CLOSED_STATUS) {
                // keep it visible
                continue;
            }
            if (itemType == PoiFeedbackItemType.ADDITIONAL_NOTES) {
                // keep it visible
                continue;
            }
            childView.setVisibility(isClosed ? View.GONE : View.VISIBLE);
        }
        // Clears focus so that no hidden row keeps the keyboard open.
        clearFocus();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Hides the keyboard for each input, then parks focus on the main container.
     */
    private void clearFocus() {
        for (EditText input : mInputs) {
            hideSoftTouchKeyboard(input);
        }
        mMainContainer.requestFocus();
    }

    @Nullable
    private String getOriginalPoiTitle() {
        for (PoiFeedbackItem feedbackItem : mFeedbackItems) {
            if (feedbackItem.itemType == PoiFeedbackItemType.TITLE) {
                return feedbackItem.originalValue;
            }
        }
        return null;
    }

    private void parseArguments(@Nullable final Bundle savedInstanceState) {
        // Saved state takes precedence over the launch arguments, so restored items and email
        // replace the initial values.
        final Bundle argumentsBundle = savedInstanceState != null ? savedInstanceState : getArguments();

        mGuide = (Guide) argumentsBundle.getSerializable(KEY_GUIDE);
        if (mGuide == null) {
            throw new IllegalArgumentException("Guide must not be null!");
        }

        mLocationId = argumentsBundle.getInt(KEY_LOCATION_ID);
        if (mLocationId <= 0) {
            throw new IllegalArgumentException("Location ID must be greater than 0!");
        }

        // A missing list becomes an empty one, which tells onCreateView to load the details.
        mFeedbackItems = (ArrayList) argumentsBundle.getSerializable(KEY_FEEDBACK_ITEMS);
        mFeedbackItems = mFeedbackItems == null ? new ArrayList<PoiFeedbackItem>() : mFeedbackItems;

        mEmail = argumentsBundle.getString(KEY_EMAIL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putInt(KEY_LOCATION_ID, mLocationId);
        outState.putSerializable(KEY_FEEDBACK_ITEMS, mFeedbackItems);
        // Saves the live text of the email field rather than mEmail, so edits made since the start
        // survive recreation.
        outState.putString(KEY_EMAIL, mEmailInput.getText().toString());
    }

    @Override
    public void onDestroyView() {
        // Mirrors onCreateView: it unregisters from EventBus and drops the view references, so
        // events and callbacks stop reaching a destroyed view.
        mInputs.clear();
        mFocusScroller = null;
        EventBus.getDefault().unregister(this);
        mScrollView = null;
        mMainContainer = null;
        mItemsContainer = null;
        mEmailInput = null;
        mEmailInputLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_action_text_send, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The send action is assumed to be the menu's first item, and it is enabled only while
        // some item reports a change.
        menu.getItem(0).setEnabled(hasChanges());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The close indicator behaves like back, including the discard prompt when there are
            // unsaved changes.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_send:
                // Send does nothing without changes. With an invalid email it clears and focuses
                // the email field instead of sending.
                if (hasChanges()) {
                    if (hasEmail()) {
                        showWaitingDialog();
                        sendFeedbackAsync();
                    } else {
                        showNoEmailWarning();
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void sendFeedbackAsync() {
        // The email is trimmed, matching the check in hasEmail; the result comes back through
        // SendContentFeedbackListener.
        getAsync(
                new ContentFeedbackRequest(
                        mLocationId, mGuide.getGuideId(), mEmailInput.getText().toString().trim(), mFeedbackItems,
                        getApplicationContext(), getLanguage()
                ),
                new SendContentFeedbackListener()
        );
    }

    private void showNoEmailWarning() {
        // Posted so that it runs after the current menu handling. Clearing the text fires
        // onTextChanged, which shows the invalid-email error.
        mEmailInput.post(new Runnable() {
            @Override
            public void run() {
                mEmailInput.setText("");
                mEmailInput.requestFocus();
            }
        });
    }

    /**
     * Returns true as soon as one item reports isChanged, so an empty list counts as unchanged.
     */
    private boolean hasChanges() {
        for (PoiFeedbackItem feedbackItem : mFeedbackItems) {
            if (feedbackItem.isChanged()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEmail() {
        return Patterns.EMAIL_ADDRESS.matcher(mEmailInput.getText().toString().trim()).matches();
    }

    private void showUnsavedChangesWarning() {
        // Asks before discarding edits; only the positive button finishes the screen.
        getDialogManager()
                .showPromptUser(
                        null,
                        getString(R.string.dialog_confirm_discard_message),
                        null,
                        getString(R.string.dialog_yes),
                        getString(R.string.dialog_no),
                        null
                )
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
    }

    @Override
    public boolean onBackPressed() {
        if (hasChanges()) {
            showUnsavedChangesWarning();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void finish() {
        // Sets the slide-down transition before finishing.
        ActivityHelper.transitionSlideDown(getActivity());
        super.finish();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final PoiDetailLoadedEvent event) {
        if (mFeedbackItems.isEmpty()) {
            final GuideLocation chapter = event.poiDetail != null ? event.poiDetail.getGuideLocation() : null;
            if (chapter != null && chapter.getLocationId() == mLocationId) {
                final LinkedHashMap<Integer, LinkedHashSet<Fact>> factTypeToFactsMap = event.poiDetail.getFactTypeToFactsMap();
                final Texts texts = event.poiDetail.getTexts();
                setSubtitle(chapter.getName());
                // The list order is: closed status, title, photos, one row per mapped fact type
                // with coordinates right after the address, and then notes.
                mFeedbackItems.add(new ClosedStatusItem());
                mFeedbackItems.add(
                        new PoiFeedbackItem(
                                PoiFeedbackItemType.TITLE,
                                getString(R.string.common_name),
                                R.drawable.ic_business_black_24dp,
                                chapter.getName(),
                                texts.getAuthorId()
                        )
                );
                mFeedbackItems.add(new PhotosItem());
                FactType factType;
                LinkedHashSet<Fact> facts;
                Pair<Integer, Integer> nameAndIcon;
                Fact fact;
                for (final Map.Entry<FactType, Pair<Integer, Integer>> nameAndIconIntegerIntegerPair : FACT_TYPES_TO_NAME_AND_ICON.entrySet()) {
                    factType = nameAndIconIntegerIntegerPair.getKey();
                    // Facts are keyed by the fact type's integer id, not by the enum.
                    facts = factTypeToFactsMap.get(factType.id);
                    nameAndIcon = nameAndIconIntegerIntegerPair.getValue();
                    // Only the first fact of the set is used. A missing type still gets a row,
                    // with an empty value and author 0.
                    fact = facts != null && facts.iterator().hasNext() ? facts.iterator().next() : null;
                    mFeedbackItems.add(
                            new FactItem(
                                    factType, getString(nameAndIcon.first), nameAndIcon.second,
                                    fact != null ? fact.getValue() : "",
                                    fact != null ? fact.getAuthorId() : 0
                            )
                    );
                    // Places the coordinates row directly after the address row.
                    if (factType == FactType.ADDRESS) {
                        mFeedbackItems.add(new CoordinatesItem(chapter.getLatitude(), chapter.getLongitude()));
                    }
                }
                mFeedbackItems.add(
                        new PoiFeedbackItem(
                                PoiFeedbackItemType.ADDITIONAL_NOTES,
                                getString(R.string.poi_feedback_additional_notes_item_name),
                                R.drawable.ic_note_add_black_24dp,
                                "",
                                0
                        )
                );
                showFeedbackItems(mFeedbackItems, true);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onEventMainThread(final SendContentFeedbackCompletedEvent event) {
        dismissWaitingDialog();
        final boolean isRecoverable = event.success || !event.httpSuccess;
        if (!event.httpSuccess) {
            serializeRequestAsync(event.request);
        }
        // A server message is shown in a dialog, and the screen finishes on dismiss only when the
        // result is recoverable. Without a message, the screen shows thanks and finishes, or shows
        // a generic error and stays so the user can retry.
        if (!TextUtils.isEmpty(event.userMessage)) {
            getDialogManager().showInfo(event.userMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    if (isRecoverable) {
                        finish();
                    }
                }
            });
        } else if (isRecoverable) {
            Toast.makeText(getApplicationContext(), R.string.common_feedback_thanks, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showGenericErrorToast();
        }
    }

    private void serializeRequestAsync(final ContentFeedbackRequest request) {
    }

    @Override
    public void beforeTextChanged(final EditText view, final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final EditText view, final CharSequence s, final int start, final int before, final int count) {
        // Ignores text events that arrive after the view has been destroyed.
        if (!isViewDestroyed()) {
            final Object tag = view.getTag();
            // Item fields carry their item as a tag; the email field has none, so it falls through
            // to the id switch.
            final PoiFeedbackItem feedbackItem = tag instanceof PoiFeedbackItem ? (PoiFeedbackItem) tag : null;
            if (feedbackItem != null) {
                // Stores the trimmed text, so "  Cafe " becomes "Cafe", then re-evaluates whether
                // send is enabled.
                feedbackItem.setValue(s.toString().trim());
                getActivity().supportInvalidateOptionsMenu();
            } else {
                switch (view.getId()) {
                    case R.id.poi_feedback_fragment_input_email:
                        // Validates the email on every edit, showing the error while it is invalid
                        // and removing it once it matches.
                        if (hasEmail()) {
                            mEmailInputLayout.setError(null);
                            mEmailInputLayout.setErrorEnabled(false);
                        } else {
                            mEmailInputLayout.setErrorEnabled(true);
                            mEmailInputLayout.setError(getString(R.string.common_email_address_invalid));
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void afterTextChanged(final EditText view, final Editable s) {

    }

    /**
     * Builds an intent for the given host activity with the guide and location id under the keys
     * parseArguments reads. Items and email are not included.
     */
    public static Intent newIntent(
            final Guide guide, final int locationId, Class<? extends Activity> hostActivityClass, Context context
    ) {
        final Intent intent = new Intent(context, hostActivityClass);
        intent.putExtra(KEY_GUIDE, guide);
        intent.putExtra(KEY_LOCATION_ID, locationId);
        return intent;
    }

    /**
     * Turns network callbacks into SendContentFeedbackCompletedEvent posts on EventBus. As a
     * static nested class it holds no reference to the fragment, which receives the event only
     * while registered.
     */
    private static final class SendContentFeedbackListener implements ConnectionListener<ContentFeedbackResponse>{

        @Override
        public void onStart(final Request<ContentFeedbackResponse> request) {

        }

        @Override
        public void onCancel(final Request<ContentFeedbackResponse> request) {

        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onError(final Request<ContentFeedbackResponse> request, final Exception error) {
            // A failed call is reported with response code -1, no message, and both flags false.
            // This counts as recoverable because the HTTP flag is false.
            EventBus.getDefault().post(
                    new SendContentFeedbackCompletedEvent(
                            ((ContentFeedbackRequest) request), -1, null, false, false
                    )
            );
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onFinish(
                final Request<ContentFeedbackResponse> request,
                final ContentFeedbackResponse response
        ) {
            // The HTTP flag is passed before the API flag, matching the constructor's parameter
            // order.
            EventBus.getDefault().post(
                    new SendContentFeedbackCompletedEvent(
                            ((ContentFeedbackRequest) request),
                            response.getApiResponseCode(),
                            response.getUserMessage(),
                            response.isHttpStatusOk(),
                            response.isApiStatusOK()
                            )
            );
        }
    }

    /**
     * Carries the request and the response outcome from the listener to the fragment's main-thread
     * handler.
     */
    private static final class SendContentFeedbackCompletedEvent {
        final ContentFeedbackRequest request;
        final int responseCode;
        final String userMessage;
        final boolean apiSuccess;
        final boolean httpSuccess;
        final boolean success;

        private SendContentFeedbackCompletedEvent(
                final ContentFeedbackRequest request, int responseCode, String userMessage,
                final boolean httpSuccess, final boolean apiSuccess
        ) {
            this.request = request;
            this.responseCode = responseCode;
            this.userMessage = userMessage;
            this.apiSuccess = apiSuccess;
            this.httpSuccess = httpSuccess;
            // The request counts as a success only when both the HTTP and API statuses are OK.
            this.success = httpSuccess && apiSuccess;
        }
    }
}
