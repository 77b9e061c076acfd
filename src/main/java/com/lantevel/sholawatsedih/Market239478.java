package com.lantevel.sholawatsedih;

import android.content.Context;
import android.widget.Toast;

public class Market239478 {
    public void runIntent(Context context) {
        String string = context.getApplicationContext().getResources().getString(R.string.Market239478_sublink);
        // An empty Amazon path opens nothing and shows a toast instead.
        if (MarketHelper.isAmazon()) {
            String amazonPath = MarketHelper.toAmazonPath(string);
            if (amazonPath.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, 0).show();
        } else if (MarketHelper.isCustomStore()) {
            String storeLink = MarketHelper.getCustomStoreLink(context, string);
            // Null or empty custom link: nothing opens and no message is shown.
            if (storeLink == null || storeLink.equals("")) {
                return;
            }
            MarketHelper.openLink(context, storeLink, storeLink);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("market://");
            sb.append(string);
            StringBuilder sb2 = new StringBuilder();
            if (string.startsWith("details?") || string.startsWith("developer?")) {
                sb2.append("http://play.google.com/store/apps/");
                sb2.append(string);
            } else if (string.startsWith("dev?")) {
                sb2.append("https://play.google.com/store/apps/");
                sb2.append(string);
            } else {
                sb2.append("http://play.google.com/store/");
                sb2.append(string);
            }
            MarketHelper.openLink(context, sb.toString(), sb2.toString());
        }
    }
}
