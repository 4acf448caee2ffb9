/*
 * Full-screen activity that hosts OrderingDeliveryDetailsFragment and slides in from the bottom.
 * It reads the personal details, order, delivery areas, delivery hours and page title from its
 * launch intent and passes the first four to the fragment. The header close button acts like the
 * system back key. closeActivity returns the held PersonalDetails object to the caller as a
 * RESULT_OK extra. Keyboard-listener registration is keyed by TAG and dropped in onDestroy.
 */
package com.zalnovio.app.pages.ordering;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.map.MapDisplayUtils;
import com.zalnovio.app.pages.ordering.data.Order;
import com.zalnovio.app.pages.ordering.data.PersonalDetails;
import com.zalnovio.app.utils.KeyboardListenerManager;

public class OrderingDeliveryDetailsActivity extends FragmentActivity {

    private MapDisplayUtils.HeaderViewHolder mHeaderHolder;
    private PersonalDetails mPersonalDetails;

    /**
     * Simple class name, used as the key when registering with KeyboardListenerManager and again
     * when clearing it.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
        View contentView = getLayoutInflater().inflate(R.layout.ordering_delivery_details_activity, null);
        setContentView(contentView);

        KeyboardListenerManager keyboardListenerManager = KeyboardListenerManager.getInstance();
        keyboardListenerManager.addContentView(contentView, TAG);

        Intent intent = getIntent();
        mPersonalDetails = (PersonalDetails) intent.getSerializableExtra("PersonalDetails");
        Order order = (Order) intent.getSerializableExtra("Order");
        String deliveryAreas = intent.getStringExtra("DeliveryAreas");
        String deliveryHours = intent.getStringExtra("DeliveryHours");
        String page_title = intent.getStringExtra("page_title");

        // setHeader may return null, so every later use of the holder is guarded or passed through
        // as is.
        mHeaderHolder = MapDisplayUtils.setHeader((ViewGroup) findViewById(R.id.header_container), page_title, R.drawable.close);

        if(mHeaderHolder != null ){
            mHeaderHolder.setOnBackClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    // A down event followed by an up event imitates a back-key press, so the close
                    // icon goes through the activity's normal back handling.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            });
        }

        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only on the first create.
        if (savedInstanceState == null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, new OrderingDeliveryDetailsFragment(mPersonalDetails, order, deliveryAreas, deliveryHours)).commit();
        }

    }

    /**
     * The same PersonalDetails reference given to the fragment is sent back. Changes made to that
     * object in place are what the caller receives.
     */
    public void closeActivity(){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("PersonalDetails", mPersonalDetails);
        setResult(RESULT_OK, resultIntent);
        hideKeyboard();
        finish();
    }

    private void hideKeyboard() {
        KeyboardListenerManager.getInstance().hideKeyBoard(this);
    }

    @Override
    public void finish(){
       super.finish();
       hideKeyboard();
       // Placed straight after super.finish() so the slide-out animation replaces the default exit
       // transition.
       overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Removes the content-view registration made in onCreate under the same TAG.
        KeyboardListenerManager.getInstance().clear(TAG);
        hideKeyboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Recomputes the header height for the new orientation or screen size without recreating
        // the activity.
        MapDisplayUtils.configureHeaderHeight(mHeaderHolder, newConfig);
    }
}
