// Stand-in for eu.inmite.android.lib.dialogs.TextEditDialogFragment: a small working replacement
// written from the app's callers (EditTextPreference and its subclasses).
package eu.inmite.android.lib.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A simple dialog with one text field, or two when a second prompt is given; the prompts are the
 * fields' hints. getText and getText1 give what the fields held when the positive button was
 * pressed, null before.
 */
public class TextEditDialogFragment extends BaseDialogFragment {
    static final String ARG_INPUT_TYPE = "input_type";
    static final String ARG_PROMPT = "prompt";
    static final String ARG_PROMPT1 = "prompt1";

    private EditText mField;
    private EditText mField1;
    private String mText;
    private String mText1;

    public static TextEditDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new TextEditDialogBuilder(context, fragmentManager);
    }

    @Override
    protected View createView() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mField = createField(getArguments().getString(ARG_PROMPT));
        layout.addView(mField);
        String prompt1 = getArguments().getString(ARG_PROMPT1);
        if (prompt1 != null) {
            mField1 = createField(prompt1);
            layout.addView(mField1);
        }
        return layout;
    }

    private EditText createField(String prompt) {
        EditText field = new EditText(getActivity());
        field.setHint(prompt);
        field.setInputType(getArguments().getInt(ARG_INPUT_TYPE, InputType.TYPE_CLASS_TEXT));
        return field;
    }

    @Override
    protected void onPositiveButton() {
        mText = mField.getText().toString();
        if (mField1 != null) {
            mText1 = mField1.getText().toString();
        }
    }

    public String getText() {
        return mText;
    }

    public String getText1() {
        return mText1;
    }

    public static class TextEditDialogBuilder extends BaseDialogBuilder<TextEditDialogBuilder> {

        TextEditDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        public TextEditDialogBuilder setPositiveButtonText(String text) {
            mArgs.putString(ARG_POSITIVE_BUTTON, text);
            return this;
        }

        public TextEditDialogBuilder setNegativeButtonText(String text) {
            mArgs.putString(ARG_NEGATIVE_BUTTON, text);
            return this;
        }

        public TextEditDialogBuilder setInputType(int inputType) {
            mArgs.putInt(ARG_INPUT_TYPE, inputType);
            return this;
        }

        public TextEditDialogBuilder setPrompts(String prompt, String prompt1) {
            mArgs.putString(ARG_PROMPT, prompt);
            mArgs.putString(ARG_PROMPT1, prompt1);
            return this;
        }

        @Override
        protected TextEditDialogBuilder self() {
            return this;
        }

        @Override
        protected DialogFragment createFragment() {
            return new TextEditDialogFragment();
        }
    }
}
