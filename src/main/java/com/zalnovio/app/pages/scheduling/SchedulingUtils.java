/*
 * Static helpers that turn scheduling data into display text: an address line, a time range, a
 * service-and-price label and a gender icon. The helpers that build text read the RTL setting from
 * the injected IAppData and flip the order of their parts in RTL mode.
 */
package com.zalnovio.app.pages.scheduling;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.scheduling.data.ISchedulingPageData;
import com.zalnovio.app.utils.DateTime.DateTimeFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SchedulingUtils {

    private static NumberFormat formatter = new DecimalFormat("##.###");

    /**
     * Keeps the non-blank parts in order (main address, secondary address, city, state), reverses
     * them in RTL and joins them with ", ". For example, "5 Oak St", a blank secondary address and
     * "Springfield" give "5 Oak St, Springfield", or "Springfield, 5 Oak St" in RTL.
     */
    public static String GetFormattedAddress(ISchedulingPageData.ISchedulingAddressData address){
        List<String> addrDataList = new ArrayList <String>();

        if(!Utils.Strings.isBlankString(address.getMainAddress())) {
            addrDataList.add(address.getMainAddress());
        }
        if(!Utils.Strings.isBlankString(address.getSecondaryAddress())) {
            addrDataList.add(address.getSecondaryAddress());
        }
        if(!Utils.Strings.isBlankString(address.getCity())) {
            addrDataList.add(address.getCity());
        }
        if(!Utils.Strings.isBlankString(address.getState())) {
            addrDataList.add(address.getState());
        }

        if (Injector.getInstance().inject(IAppData.class).isRtl())
        {
            Collections.reverse(addrDataList);
        }
        return  Utils.Strings.join(addrDataList, ", ");
    }

    /**
     * The first time joins positions 1 and 0 with a colon, the second joins 7 and 6, and each is
     * run through formatTime. RTL swaps the two times around " - ". Position 5 plus a space is put
     * in front only when addStartDay is true.
     */
    public static String stringBuilderStartTimeAndDay(String[] sTimeMap, boolean addStartDay) {
        boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
        StringBuilder tmp = new StringBuilder();

        if(addStartDay) {
            tmp.append(sTimeMap[5]);
            tmp.append(" ");
        }

        if(rtl) {
            tmp.append(DateTimeFormatter.formatTime(sTimeMap[7] + ":" + sTimeMap[6]));
            tmp.append(" - ");
            tmp.append(DateTimeFormatter.formatTime(sTimeMap[1] + ":" + sTimeMap[0]));
        } else {
            tmp.append(DateTimeFormatter.formatTime(sTimeMap[1] + ":" + sTimeMap[0]));
            tmp.append(" - ");
            tmp.append(DateTimeFormatter.formatTime(sTimeMap[7] + ":" + sTimeMap[6]));
        }

        return tmp.toString();
    }

    /**
     * A null price gives an empty string, and an amount of zero or less gives just the name.
     * Otherwise, LTR gives name + ", " + sign + amount (e.g. "Cut, " then the sign and "25"), and
     * RTL gives sign + amount + " ," + name.
     */
    public static String stringBuilderTypeNameGenderPrice(ISchedulingPageData.ISchedulingServiceData mServiceData) {
        boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
        StringBuilder tmp = new StringBuilder();
        ISchedulingPageData.ISchedulingPriceData price = mServiceData.getPrice();

        if (price != null) {
            String currency = price.getCurrencySign();
            String amount = String.valueOf(formatter.format(price.getAmount()));
            if (price.getAmount() > 0) {
                if (rtl) {
                    tmp.append(currency);
                    tmp.append(amount);
                    tmp.append(" ,");
                    tmp.append(mServiceData.getName());
                } else {
                    tmp.append(mServiceData.getName());
                    tmp.append(", ");
                    tmp.append(currency);
                    tmp.append(amount);
                }

            } else {
                tmp.append(mServiceData.getName());
            }
        }
        return tmp.toString();
    }

    /**
     * Gender "0" maps to the male icon and "1" to the female icon; any other value also falls back
     * to the male icon.
     */
    public static int GetGenderIcon(ISchedulingPageData.ISchedulingPersonnelData person) {
        return person.getGender().equalsIgnoreCase("0") ? R.drawable.ic_male : person.getGender().equalsIgnoreCase("1") ? R.drawable.ic_female : R.drawable.ic_male;
    }
}
