/*
 * Draws the three-step header for the ordering flow (details, payment, submit) from an LTR or RTL
 * layout with translated labels. setStep styles each label as current, done or not yet active and
 * tints the second arrow. All colors come from LayoutApplier tags: the two arrow colors are read
 * once in buildLayout, and the label colors are looked up on each call.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

public class OrderingHeaderLayout extends RelativeLayout {


    private static final String LMS_STEP_ONE_DETAILS = "{$OrderingStepOneDetails}";
    private static final String LMS_STEP_TWO_PAYMENT = "{$OrderingStepTwoPayment}";
    private static final String LMS_STEP_THREE_SUBMIT = "{$OrderingStepThreeSubmit}";

    private int mArrowNotActiveColor;
    private int mArrowActiveColor;

    private TextView mDetailsTextView;
    private TextView mPaymentTextView;
    private TextView mSubmitTextView;
    private ImageView mSecondArrowView;

    public OrderingHeaderLayout(Context context) {
        super(context);
        buildLayout();
    }

    public OrderingHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public OrderingHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    /**
     * Any step value without a case leaves the header unchanged. For example, PAYMENT shows
     * details as done, payment as current in bold, submit in the sub-text color, and the second
     * arrow in the active color.
     */
    public void setStep(IOrderingController.Step step) {
        switch (step) {
            case DETAILS:
                setAsCurrent(mDetailsTextView);
                setAsNotActive(mPaymentTextView);
                setAsNotActive(mSubmitTextView);
                // MULTIPLY tints the arrow by multiplying its pixels with the inactive color, in
                // place of replacing them.
                mSecondArrowView.setColorFilter(mArrowNotActiveColor, PorterDuff.Mode.MULTIPLY);
                break;
            case PAYMENT:
                setAsDone(mDetailsTextView);
                setAsCurrent(mPaymentTextView);
                setAsNotActive(mSubmitTextView);
                mSecondArrowView.setColorFilter(mArrowActiveColor, PorterDuff.Mode.MULTIPLY);
                break;
            case SUBMIT:
                setAsDone(mDetailsTextView);
                setAsDone(mPaymentTextView);
                setAsCurrent(mSubmitTextView);
                mSecondArrowView.setColorFilter(mArrowActiveColor, PorterDuff.Mode.MULTIPLY);
                break;
        }
    }


    /**
     * Uses the same headline color as setAsDone; the current step is told apart only by its bold
     * typeface.
     */
    private void setAsCurrent(TextView textView) {
        int currentColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlTxt", "default");
        textView.setTextColor(currentColor);
        textView.setTypeface(null, Typeface.BOLD);
    }

    private void setAsDone(TextView textView) {
        int currentColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlTxt", "default");
        textView.setTextColor(currentColor);
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Upcoming steps use the sub-text color and normal weight.
     */
    private void setAsNotActive(TextView textView) {
        int textColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subTxt", "default");
        textView.setTextColor(textColor);
        textView.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Inflating into this view has to come before the findViewById calls that fill the view
     * fields.
     */
    private void buildLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        //set correct header layout according rtl
        int layoutId = isInEditMode() ? R.layout.ordering_header_layout :
                Injector.getInstance().inject(IAppData.class).isRtl() ? R.layout.ordering_header_layout_rtl :
                        R.layout.ordering_header_layout;

        inflater.inflate(layoutId, this);

        mArrowNotActiveColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_subIcn", "default");
        mArrowActiveColor = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_hdlIcn", "default");

        mDetailsTextView = (TextView) findViewById(R.id.details);
        mPaymentTextView = (TextView) findViewById(R.id.payment);
        mSubmitTextView = (TextView) findViewById(R.id.submit);
        mSecondArrowView = (ImageView) findViewById(R.id.second_arrow);


        // Labels are set once here; setStep changes only color and weight.
        Utils.Strings.setTranslatedString(mDetailsTextView, LMS_STEP_ONE_DETAILS, null);
        Utils.Strings.setTranslatedString(mPaymentTextView, LMS_STEP_TWO_PAYMENT, null);
        Utils.Strings.setTranslatedString(mSubmitTextView, LMS_STEP_THREE_SUBMIT, null);

    }

}
