/*
 * Opens one store page whose path comes from a string resource, picking the target by which store
 * the build serves: Amazon, a custom store or Google Play. Each branch passes
 * MarketHelper.openLink an app URI and a web fallback URL. Amazon shows a toast when the path
 * cannot be converted, and a custom store with no link does nothing.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;
import android.widget.Toast;

public class Market239478 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market239478_sublink);
        if (MarketHelper.isAmazon()) {
            String amazonPath = MarketHelper.toAmazonPath(sublink);
            if (amazonPath.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketHelper.isCustomStore()) {
            String storeLink = MarketHelper.getCustomStoreLink(context, sublink);
            // Both a null and an empty link end here without opening anything.
            if (storeLink == null || storeLink.equals("")) {
                return;
            }
            MarketHelper.openLink(context, storeLink, storeLink);
        } else {
            StringBuilder marketUrl = new StringBuilder();
            marketUrl.append("market://");
            marketUrl.append(sublink);
            StringBuilder webUrl = new StringBuilder();
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUrl.append("http://play.google.com/store/apps/");
                webUrl.append(sublink);
            } else if (sublink.startsWith("dev?")) {
                webUrl.append("https://play.google.com/store/apps/");
                webUrl.append(sublink);
            } else {
                webUrl.append("http://play.google.com/store/");
                webUrl.append(sublink);
            }
            MarketHelper.openLink(context, marketUrl.toString(), webUrl.toString());
        }
    }
}
