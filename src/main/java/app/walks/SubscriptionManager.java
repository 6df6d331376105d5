/*
 * Keeps subscription and purchase state in the default shared preferences and drives server
 * validation followed by the Play Billing steps. validateSubscription and validatePurchase start
 * network tasks through AuthTokenHelper. When the server reply belongs to the current user, they
 * store AGCount (plus expiry and payment state for subscriptions), clear the pending record,
 * acknowledge or consume the purchase, and report through WalkCallbacks. Pending subscriptions are
 * kept as one-entry JSON maps from purchase token to product ID. The setters, getters and clear
 * methods must agree on those preference keys and formats.
 */
package app.walks;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import network.tasks.ValidatePurchaseTask;
import network.tasks.ValidateSubscriptionTask;

/**
 * This class is in charge of everything related to the subscription process.
 */
public class SubscriptionManager
{
    /**
     * Acknowledges a purchase token with the billing client. Only response code 0, the Play
     * Billing OK code, clears the stored unacknowledged subscription and runs the callback. Any
     * other code leaves the record in place and skips the callback.
     */
    public static void acknowledgeSubscription(Context context, BillingClient billingClient, WalkDatabaseHelper db, String pt, Runnable onAcknowledged)
    {
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                try
                {
                    if (billingResult.getResponseCode() == 0)
                    {
                        clearUnacknowledgedSubscription(context);

                        if (onAcknowledged != null)
                            onAcknowledged.run();
                    }
                } catch (Exception ex)
                {
                    // Exceptions from clearing the record or from the callback are printed and not
                    // rethrown.
                    ex.printStackTrace();
                }
            }
        };
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(pt).build();
        // The response arrives asynchronously, so this method returns before the record is
        // cleared.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Writes an empty string rather than removing the key, so later reads find the key present but
     * empty.
     */
    public static void clearUnacknowledgedSubscription(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("unacknowledgedSubscription", "");
        e.apply();
    }

    /**
     * Consumes a purchase token, which makes a one-time product purchasable again. On OK, the
     * unconsumed-purchase row for the token reported by the billing client is deleted before the
     * callback runs.
     */
    public static void consumeSubscription(Context context, BillingClient billingClient, WalkDatabaseHelper db, String pt, Runnable onConsumed)
    {
        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
            {
                try
                {
                    if (billingResult.getResponseCode() == 0)
                    {
                        AppStorage.getDatabase(context).deleteUnconsumedPurchase(purchaseToken);

                        if (onConsumed != null)
                            onConsumed.run();
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(pt).build();
        billingClient.consumeAsync(consumeParams, listener);
    }

    // returns the stored set of subscription expiries, or an empty set if it can't be read
    public static HashSet<String> getSubscriptionExpiries(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        HashSet<String> subExpiries = null;

        // A missing key yields "[]", which parses to an empty set; malformed JSON falls back to a
        // new empty set.
        String subExpiriesStr = prefs.getString("subExpiries", "[]");

        try
        {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            subExpiries = mapper.readValue(subExpiriesStr, HashSet.class);
        } catch (Exception ex)
        {
            subExpiries = new HashSet<String>();
        }

        return subExpiries;
    }

    /**
     * Collects the stored subscription fields into one map. Unset fields come back as an empty
     * token and product ID, expiry 0 and payment state -1, the same values validateSubscription
     * writes for a duplicate.
     */
    public static HashMap<String, Object> getSubscriptionInfo(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String purchaseToken = prefs.getString("subPurchaseToken", "");
        long subExpiryTime = prefs.getLong("subExpiryTime", 0);
        String productID = prefs.getString("subProductID", "");
        int paymentState = -1;

        // getInt throws ClassCastException when the key holds another type, and the catch keeps -1
        // in that case.
        try
        {
            paymentState = prefs.getInt("paymentState", -1);
        } catch (Exception ex)
        {
        }

        HashMap<String, Object> subInfo = new HashMap<>();
        subInfo.put("subPurchaseToken", purchaseToken);
        subInfo.put("subExpiryTime", subExpiryTime);
        subInfo.put("subProductID", productID);
        subInfo.put("paymentState", paymentState);

        return subInfo;
    }

    // returns the stored unvalidated subscription as {purchase token, product ID}
    public static String[] getUnvalidatedSubscription(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try
        {
            // There are three outcomes. No stored value gives {"", ""}. A parsed non-empty map
            // gives its first entry as {token, product ID}. An empty map or unparsable JSON gives
            // a zero-length array, so callers must check the length before indexing.
            String unvalidatedSubscription = prefs.getString("unvalidatedSubscription", "");

            if (unvalidatedSubscription.equals(""))
            {
                return new String[]{"", ""};
            }

            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            HashMap<String, String> unvalidatedSubscriptionData = mapper.readValue(unvalidatedSubscription, HashMap.class);

            // only the first stored entry is returned
            for (String key : unvalidatedSubscriptionData.keySet())
            {
                return new String[]{key, unvalidatedSubscriptionData.get(key)};

            }
        } catch (Exception e)
        {
        }

        return new String[]{};
    }
    
    /**
     * Shows an unlock notification for each non-null achievement and ignores a null array.
     * validateSubscription uses it when no callbacks object is supplied.
     */
    public static void downloadChapters(Context context, Achievement[] achievements)
    {
        if(achievements != null)
        {
            for (int i = 0; i < achievements.length; i++)
            {
                Achievement achievement = achievements[i];

                if(achievement != null)
                {
                    AchievementManager.showUnlockNotification(context, achievement);
                }
            }
        }
    }
    
    /**
     * Serializes the set as pretty-printed JSON under subExpiries, the key getSubscriptionExpiries
     * reads. If serialization throws, nothing is written and the old value stays.
     */
    public static void setSubscriptionExpiries(Context context, HashSet<String> subExpiries)
    {
        try
        {
            String subExpiriesStr = new com.fasterxml.jackson.databind.ObjectMapper().writer()
                    .withDefaultPrettyPrinter().writeValueAsString(subExpiries);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = prefs.edit();

            e.putString("subExpiries", subExpiriesStr);
            e.apply();
        } catch (Exception ex)
        {

        }
    }

    /**
     * paymentState is unboxed for putInt, so it must not be null. All four fields go through one
     * editor and are applied together.
     */
    public static void setSubscriptionInfo(String subPurchaseToken, long subExpiryTime, String subProductID, Integer paymentState, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("subPurchaseToken", subPurchaseToken);
        e.putLong("subExpiryTime", subExpiryTime);
        e.putString("subProductID", subProductID);
        e.putInt("paymentState", paymentState);
        e.apply();
    }

    // stores the purchase that still has to be acknowledged
    public static void setUnacknowledgedSubscription(String purchaseToken, String subProductID, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        HashMap<String, String> unacknowledgedSubscriptionMap = new HashMap<>();
        // The key is the purchase token and the value is the product ID. This method takes the
        // token first, while setUnvalidatedSubscription takes the product ID first.
        unacknowledgedSubscriptionMap.put(purchaseToken, subProductID);

        com.fasterxml.jackson.databind.ObjectWriter writer = new com.fasterxml.jackson.databind.ObjectMapper().writer()
                .withDefaultPrettyPrinter();
        String unacknowledgedSubscriptionStr = "";

        try
        {
            // If serialization fails, the empty string is stored, which replaces any earlier
            // pending record.
            unacknowledgedSubscriptionStr = writer.writeValueAsString(unacknowledgedSubscriptionMap);
        } catch (Exception ex)
        {
        }

        e.putString("unacknowledgedSubscription", unacknowledgedSubscriptionStr);
        e.apply();
    }

    // stores the purchase that still has to be validated with the server
    public static void setUnvalidatedSubscription(String subProductID, String purchaseToken, Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = prefs.edit();
        HashMap<String, String> unvalidatedSubscriptionMap = new HashMap<>();
        // Token-to-product order matches what getUnvalidatedSubscription returns as {key, value}.
        unvalidatedSubscriptionMap.put(purchaseToken, subProductID);

        com.fasterxml.jackson.databind.ObjectWriter writer = new com.fasterxml.jackson.databind.ObjectMapper().writer()
                .withDefaultPrettyPrinter();
        String unvalidatedSubscriptionStr = "";

        try
        {
            unvalidatedSubscriptionStr = writer.writeValueAsString(unvalidatedSubscriptionMap);
        } catch (Exception ex)
        {
        }

        // Storing ("", "") writes {"":""} rather than an empty string, and
        // getUnvalidatedSubscription reads that back as {"", ""}.
        e.putString("unvalidatedSubscription", unvalidatedSubscriptionStr);
        e.apply();
    }

    /**
     * Validates a one-time purchase with the server. A "failed" result reports
     * onPurchaseCancelled. Any other result must be JSON whose Uid matches the current user;
     * otherwise nothing happens and no callback runs. On a match it stores AGCount, removes the
     * running-task entry, deletes the unvalidated purchase row and consumes the token, then calls
     * onSubscriptionVerified.
     */
    public static void validatePurchase(Context context, WalkDatabaseHelper db, String psID, String pt, WalkCallbacks callbacks, BillingClient billingClient)
    {
        ValidatePurchaseTask.Callback listener = new ValidatePurchaseTask.Callback()
        {
            @Override
            public void onResult(String result)
            {
                if (!result.equals("failed"))
                {
                    try
                    {
                        HashMap<String, Object> purchaseInfo = new com.fasterxml.jackson.databind.ObjectMapper().readValue(result, HashMap.class);

                        if (purchaseInfo.get("Uid").equals(AppStorage.getUid(context)))
                        {
                            // A missing or non-integer AGCount throws here, and the empty catch
                            // ends handling silently before any state changes.
                            int AGCount = (Integer) purchaseInfo.get("AGCount");

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor e = prefs.edit();
                            e.putInt("AGCount", AGCount);
                            e.apply();

                            AppStorage.removeRunningTask(ValidatePurchaseTask.class.getName());
                            // clear the unvalidated purchase
                            AppStorage.getDatabase(context).deleteUnvalidatedPurchase(pt);
                            // Consume is asynchronous and gets no callback, so
                            // onSubscriptionVerified below runs without waiting for it.
                            consumeSubscription(context, billingClient, AppStorage.getDatabase(context), pt, null);

                            if (callbacks != null)
                            {
                                callbacks.onSubscriptionVerified();
                            }
                        }
                    } catch (Exception ex)
                    {
                    }
                } else
                {

                    if (callbacks != null)
                    {
                        callbacks.onPurchaseCancelled();
                    }
                }
            }
        };

        ValidatePurchaseTask task = new ValidatePurchaseTask(listener);

        // The task runs only when startTaskOnce accepts it; otherwise this call returns without
        // validating.
        if (AppStorage.startTaskOnce(task, 1000))
        {
            AuthTokenHelper.executeWithToken(context, task, AppStorage.getUid(context), psID);
        }
    }

    /**
     * Validates a subscription token with the server. isCallbackActive is a one-element array, so
     * the listener can signal the caller by setting its first slot. The timer, if given, is
     * cancelled after the callbacks receive the achievements.
     */
    public static void validateSubscription(Context context, WalkDatabaseHelper db, String psID, String pt, WalkCallbacks callbacks, BillingClient billingClient, Timer timerSubscriptionCheckWaitCallback, boolean[] isCallbackActive)
    {
        ValidatePurchaseTask.Callback listener = new ValidatePurchaseTask.Callback()
        {
            @Override
            public void onResult(String result)
            {
                if (!result.equals("failed"))
                {
                    // A duplicate reply resets the pending record and the stored subscription info
                    // to their empty values and logs the user ID; no callback runs.
                    if (result.equals("duplicate"))
                    {
                        // the server reported a duplicate purchase: clear the stored subscription
                        setUnvalidatedSubscription("", "", context);
                        setSubscriptionInfo("", 0L, "", -1, context);

                        FirebaseCrashlytics.getInstance().log("FOUND DUPLICATED SUB: " + AppStorage.getUid(context));
                    } else
                        {
                        try
                        {
                            HashMap<String, Object> purchaseInfo = new com.fasterxml.jackson.databind.ObjectMapper().readValue(result, HashMap.class);

                            // Replies for another user are ignored and all stored state stays
                            // untouched.
                            if (purchaseInfo.get("Uid").equals(AppStorage.getUid(context)))
                            {
                                int AGCount = (Integer) purchaseInfo.get("AGCount");

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("AGCount", AGCount);
                                e.apply();

                                // expiryTime is read as a Double and truncated to whole seconds;
                                // for example, 1500.9 becomes 1500.
                                long expiryTimeSeconds = ((Double) purchaseInfo.get("expiryTime")).longValue();

                                int paymentState;

                                try
                                {
                                    // The server may send paymentState as a string or as a number.
                                    // "1" parses to 1, while a numeric 1 makes the String cast
                                    // throw, and the catch casts it to Integer instead.
                                    paymentState = Integer.parseInt((String) purchaseInfo.get("paymentState"));
                                } catch (Exception ex)
                                {
                                    paymentState = (Integer) purchaseInfo.get("paymentState");
                                }

                                setSubscriptionInfo(pt, expiryTimeSeconds, (String) purchaseInfo.get("productID"), paymentState, context);

                                // Compares the expiry in seconds with the current time in
                                // milliseconds divided by 1000. For example, an expiry of 2000
                                // against a current time of 2500000 ms (2500 s) counts as expired.
                                if (expiryTimeSeconds > Calendar.getInstance().getTimeInMillis() / 1000)
                                {
                                    if (result.equals("success-subscribed"))
                                    {
                                        if (isCallbackActive != null && isCallbackActive.length > 0)
                                        {
                                            isCallbackActive[0] = true;
                                        }

                                    }
                                } else
                                    {
                                    if (result.equals("success-unsubscribed"))
                                    {
                                        AppStorage.setHeroicLevel(context, "false");


                                        if (callbacks != null)
                                        {
                                            callbacks.onSubscriptionExpired();
                                        }
                                    }

                                }
                                // Whatever the expiry, the flag is set whenever the reply matches
                                // the user.
                                if (isCallbackActive != null && isCallbackActive.length > 0)
                                {
                                    isCallbackActive[0] = true;
                                }

                                // Clean-up order: drop the running-task entry, clear the pending
                                // record, then acknowledge. Acknowledging is asynchronous and is
                                // not awaited.
                                AppStorage.removeRunningTask(ValidatePurchaseTask.class.getName());

                                // clear the unvalidated purchase
                                setUnvalidatedSubscription("", "", context);
                                // acknowledge the purchase
                                acknowledgeSubscription(context, billingClient, db, pt, null);

                                // With callbacks, the subscription achievements go to
                                // onChaptersDownloaded and the wait timer is cancelled. Without
                                // callbacks, the same achievements are shown as notifications.
                                if (callbacks != null)
                                {
                                    callbacks.onChaptersDownloaded(AchievementManager.checkSubscriptionAchievements(context, psID));
                                    if (timerSubscriptionCheckWaitCallback != null)
                                    {
                                        timerSubscriptionCheckWaitCallback.cancel();
                                    }
                                } else
                                    {
                                    downloadChapters(context, AchievementManager.checkSubscriptionAchievements(context,
                                            psID));
                                }

                            }
                        } catch (Exception ex)
                        {
                            // A malformed reply stops processing at the failing step, such as a
                            // missing expiryTime; anything written before that point remains.
                            ex.printStackTrace();
                        }
                    }
                } else
                    {
                        // Only a "failed" reply reaches onSubscriptionFailed, which receives that
                        // string.
                        if (callbacks != null)
                        {
                            callbacks.onSubscriptionFailed(result);
                        }
                }
            }
        };

        ValidateSubscriptionTask task = new ValidateSubscriptionTask(listener);

        if (AppStorage.startTaskOnce(task, 1000))
        {
            // Arguments go to the task as purchase token, psID and user ID. validatePurchase
            // instead passes user ID, then psID.
            AuthTokenHelper.executeWithToken(context, task, pt, psID, AppStorage.getUid(context));
        }
    }
}
