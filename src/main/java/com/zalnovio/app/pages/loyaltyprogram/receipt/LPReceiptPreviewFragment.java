/*
 * Preview step of the receipt capture flow. On creation it crops each captured image and
 * overwrites its file as JPEG. The first image loses the header band at the top; every image is
 * cut to the bitmap height minus the bottom-view size, and later images start at the bottom-view
 * offset. The cropped images are stacked in the preview layout. A mandatory decimal amount field
 * re-validates on every edit and enables or dims the send button. Send parses the amount, stores
 * it on the activity's shared receipt util and asks the activity to send. The host must be
 * LPReceiptScanActivity, with its header and bottom sizes already set, because several calls cast
 * getActivity() to it.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * This source contains a preview functionality in the receipt flow.
 * Once the user is in preview he can see a preview of his images, enter the amount and then send the receipt.
 */

public class LPReceiptPreviewFragment extends ConduitFragment {
    /**
     * These keys are resolved through Utils.Strings translation with no feed override.
     */
    private final static String LMS_SEND = "{$LoyaltyProgramSend}";
    private final static String LMS_AMOUNT_TITLE = "{$LoyaltyProgramReceiptTotal}";
    private final static String LMS_AMOUNT_CAPTION = "{$LoyaltyProgramReceiptTotalHint}";
    private InputTextControl mAmountControl;
    private TextView mSendReceiptButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean isRtl = Injector.getInstance().inject(IAppData.class).isRtl();
        int layoutResId = isRtl ? R.layout.loyalty_program_receipt_preview_rtl : R.layout.loyalty_program_receipt_preview;
        ViewGroup root = (ViewGroup) inflater.inflate(layoutResId, container, false);

        TextView textView = (TextView) root.findViewById(R.id.amount_title);
        Utils.Strings.setTranslatedString(textView, LMS_AMOUNT_TITLE, null);
        String amountCaption = Utils.Strings.getTranslatedText(LMS_AMOUNT_CAPTION, null);
        // The amount control is mandatory and decimal; buildControl applies those settings before
        // createControl.
        mAmountControl = (InputTextControl) buildControl(true, amountCaption, inflater, isRtl, root, R.id.amount_control);
        // Every text change re-runs validation, so the send button follows the field as the user
        // types.
        mAmountControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
            // The flag lives on this listener instance, so the amount-entered event is sent at
            // most once per view creation.
            private boolean mAnalyticsSent = false;

            @Override
            public void afterTextChanged(String text) {
                validateAmount();

                if (!mAnalyticsSent) {
                    Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.amount_entered",
                            "frequentbuyer.scanreciept", null, false);
                    mAnalyticsSent = true;
                }
            }
        });

        ImageView zigzag = (ImageView) root.findViewById(R.id.zigzag);
        int colorForTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_bg",
                "default");
        zigzag.setColorFilter(colorForTag);
        mSendReceiptButton = (TextView) root.findViewById(R.id.looks_good_button);
        Utils.Strings.setTranslatedString(mSendReceiptButton, LMS_SEND, null);
        mSendReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.sendreciept_click",
                        "frequentbuyer.scanreciept", null, false);
                String amount = mAmountControl.getSelectedText();

                // Empty text and a lone "." are rejected before parsing; for example, "12.5"
                // parses to 12.5 and is stored before sending.
                if (amount != null && amount.length() > 0 && !amount.equals(".")) {
                    try {
                        double amountDouble = Double.parseDouble(amount);
                        // The amount must be stored before sendReceipt, because the activity saves
                        // the receipt information through this same util.
                        getReceiptUtils().setAmount(amountDouble);
                        LPReceiptScanActivity activity = (LPReceiptScanActivity) getActivity();
                        activity.sendReceipt();
                    }
                    catch (Exception e) {
                    }
                }
            }
        });
        // Runs once before any edit so the button's enabled state and alpha match the control's
        // starting content.
        validateAmount();

        LPReceiptUtil receiptUtil = getReceiptUtils();
        List<String> imageList = receiptUtil.getImages();
        LinearLayout previewLayout = (LinearLayout) root.findViewById(R.id.preview_layout);

        //go over all image files
        int size = imageList.size();
        // The analytics label carries the number of captured images.
        Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.approvescaning_click",
                "frequentbuyer.scanreciept", String.valueOf(size), false);
        for (int i = 0; i < size; i++) {
            String fileName = imageList.get(i);

            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            //set the bitmap and add it to the list

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning scaling off keeps the decoded bitmap at the file's pixel size, so the header
            // and bottom offsets apply in raw pixels.
            options.inScaled = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bm = BitmapFactory.decodeFile(fileName, options);

            int y = ((LPReceiptScanActivity) getActivity()).getSizeHeader();
            int height_avtivity = ((LPReceiptScanActivity) getActivity()).getSizeBottomView();
            // For example, a 1920-pixel-tall bitmap with a 200-pixel bottom view gives a
            // 1720-pixel crop height for every image.
            int height = bm.getHeight() - height_avtivity;

            // Density 0 marks the bitmap as having no density, so it is drawn without density
            // scaling.
            bm.setDensity(0);
            //if it first image - crop starting at the header offset
            if (i == 0) {
                // With a 150-pixel header, the first image keeps rows 150 to 1869 of the
                // 1920-pixel example.
                bm = Bitmap.createBitmap(bm, 0, y, bm.getWidth(), height);    //creates an image from the bitmap (crops it)
            }
            else {                        //not first image - crop starting at the bottom view offset
                // In the same example, later images keep rows 200 to 1919, starting at the
                // bottom-view size instead of the header.
                bm = Bitmap.createBitmap(bm, 0, height_avtivity, bm.getWidth(), height);  //creates an image from the bitmap (crops it)
            }

            //save the cropped image over the original file
            saveBitmapToFile(bm, fileName);

            // The cropped bitmap in memory is shown even if saving it to the file failed.
            imageView.setImageBitmap(bm);
            previewLayout.addView(imageView, layoutParams);
        }

        LayoutApplier.getInstance().applyColors(root);
        return root;
    }

    /**
     * The method validates the amount text.<br>
     * Sets the send button transparency and enabled state according to the validation.
     * */
    public void validateAmount() {
        boolean isValid = mAmountControl.isValid(false);
        // An invalid amount dims the button to 35% opacity and disables it; a valid one restores
        // full opacity.
        float alpha = isValid ? 1.0f : 0.35f;
        mSendReceiptButton.setAlpha(alpha);
        mSendReceiptButton.setEnabled(isValid);
    }

    private LPReceiptUtil getReceiptUtils() {
        // Each call fetches the util from the activity, which reapplies the receipt id.
        return ((LPReceiptScanActivity) getActivity()).getReceiptUtil();
    }

    /**
     * The control is looked up in the inflated layout, so the id must name an IControl view; its
     * subtype, mandatory flag and caption are set before createControl builds it.
     */
    private IControl buildControl(boolean mandatory, String caption, LayoutInflater inflater, boolean isRtl, View root, int resId) {
        IControl mControl = (IControl) root.findViewById(resId);
        mControl.setSubType(IControl.SubType.NUMBER_DECIMAL);
        mControl.setMandatory(mandatory);
        mControl.setCaption(caption);
        mControl.createControl(inflater, isRtl);
        return mControl;
    }

    /**
     * The method saves the bitmap to file.
     * */
    public void saveBitmapToFile(Bitmap bmp, String fileName) {
        // The crop overwrites the original capture at the same path, as JPEG at quality 80.
        File fileLoc = new File(fileName);
        try {
            OutputStream outStream = new FileOutputStream(fileLoc);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            outStream.close();
        }
        catch (Exception e) {
            // A failed save is only logged; the flow continues with whatever the file then holds.
            Utils.Log.e(getClass().getName(), "Failed to save image");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen analytics are sent on each resume, not only the first time.
        Utils.Usages.sendScreenAnalytics("frequentbuyer.receiptenteramount_screen");
    }
}
