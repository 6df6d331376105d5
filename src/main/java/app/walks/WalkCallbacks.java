/*
 * Receives the outcomes of walk downloads, chapter purchases and subscription checks. In
 * SubscriptionManager, onPurchaseCancelled, onSubscriptionVerified, onSubscriptionFailed,
 * onSubscriptionExpired and onChaptersDownloaded are called, each behind a null check on the
 * implementing object.
 */
package app.walks;

import java.util.HashMap;

/**
 * Callbacks for the walk and subscription management functions.
 */
public interface WalkCallbacks
{
    void onChapterDownloaded(String walkID, Walk walk, int chapter, HashMap<String, Object> chapterData, String purchaseToken);
    void onChapterAlreadyOwned(String walkID, Walk walk, int chapter);
    void onChaptersDownloaded(Achievement[] achievementsUnlocked);
    void onWalkDownloaded(Walk walk, int chapter, HashMap<String, Object> chapterData);
    void onChapterDownloadFailed(String walkID, Walk walk, int chapter);
    void onDownloadStarted();
    void onChapterAlreadyOwnedFree();
    void onFreeChaptersUpdated(int count);
    void onPurchaseCancelled();
    void onSubscriptionVerified();
    void onSubscriptionFailed(String message);
    void onSubscriptionExpired();
    void onDownloadComplete();
    void onNoFreeChapters();
    void onUpdateRequired();
}
