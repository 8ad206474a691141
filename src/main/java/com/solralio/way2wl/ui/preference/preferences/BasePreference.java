/*
 * Base class for the custom preference rows. It reads the Way2WLPreference XML attributes into
 * protected fields that subclasses use for icons, a right-hand summary, and the text-edit dialog.
 * onBindView calls initValue after the framework binds the row, giving subclasses a hook that
 * fills in the current value on every bind. The three dialog button callbacks do nothing here, and
 * subclasses override the ones they handle.
 */
package com.solralio.way2wl.ui.preference.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solralio.way2wl.R;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

public class BasePreference extends Preference implements ISimpleDialogListener {

    protected Drawable mDrawableLeft;
    protected Drawable mDrawableRight;
    protected String mSummaryRight;
    /**
     * When true, EditTextPreference attaches no click listener, so tapping the value does not open
     * the edit dialog.
     */
    protected boolean mDisplayPersistedString = false;

    protected String mDialogTitle;
    protected String mDialogMessage;
    protected String mDialogPositiveButtonTitle;
    protected String mDialogNegativeButtonTitle;
    protected Drawable mDialogTitleIcon;

    /**
     * Both prompts stay null unless set in XML. EditTextPreference passes them to the dialog only
     * when at least one of them is set.
     */
    protected String mDialogFieldMessage = null;
    protected String mDialogField1Message = null;

    /**
     * Stays plain text unless wl_dialogInputType names one of the four recognized types.
     */
    protected int mDialogInputType = InputType.TYPE_CLASS_TEXT;


    /**
     * Built in code without attributes, so every custom field keeps its default.
     */
    public BasePreference(Context context) {
        super(context);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomAttributes(context, attrs);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadCustomAttributes(context, attrs);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);


        // Runs after super has bound the row, so the row's views already exist when subclasses
        // write the value into them.
        initValue();
    }

    protected void initValue() {

    }

    /**
     * getIndexCount and getIndex cover only the attributes actually set in XML, so unset
     * attributes leave their fields at the defaults above.
     */
    protected void loadCustomAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Way2WLPreference);
        int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.Way2WLPreference_wl_drawableLeft:
                    mDrawableLeft = a.getDrawable(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_drawableRight:
                    mDrawableRight = a.getDrawable(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_summaryRight:
                    mSummaryRight = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_displayPersistedString:
                    mDisplayPersistedString = a.getBoolean(attr, false);
                    break;

                case R.styleable.Way2WLPreference_wl_dialogTitle:
                    mDialogTitle = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogMessage:
                    mDialogMessage = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogPositiveButtonTitle:
                    mDialogPositiveButtonTitle = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogNegativeButtonTitle:
                    mDialogNegativeButtonTitle = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogTitleIcon:
                    mDialogTitleIcon = a.getDrawable(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogInputType:
                    // Unknown or missing input type names leave TYPE_CLASS_TEXT.
                    String inputType = a.getString(attr);
                    // Example: "email" gives TYPE_CLASS_TEXT combined with the email-address
                    // variation, and "phone" gives the phone class alone.
                    if (inputType != null) {
                        if (inputType.equals("email")) {
                            mDialogInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        } else if (inputType.equals("phone")) {
                            mDialogInputType = InputType.TYPE_CLASS_PHONE;
                        } else if (inputType.equals("password")) {
                            mDialogInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        } else if (inputType.equals("name")) {
                            mDialogInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                        }
                    }
                    break;
                case R.styleable.Way2WLPreference_wl_dialogFieldPrompt:
                    mDialogFieldMessage = a.getString(attr);
                    break;
                case R.styleable.Way2WLPreference_wl_dialogField1Prompt:
                    mDialogField1Message = a.getString(attr);
                    break;
            }
        }
        // recycle returns the TypedArray for reuse, so it must not be read after this call.
        a.recycle();
    }


    boolean canRecycleLayout () {
        return true;
    }

    /**
     * No-op defaults. EditTextPreference and its subclasses override only the positive button.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {}

    @Override
    public void onNegativeButtonClicked(int requestCode) {}

    @Override
    public void onNeutralButtonClicked(int requestCode) {}
}
