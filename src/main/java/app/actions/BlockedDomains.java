/*
 * Holds fixed sets of host names grouped by category and resolves a category id to its set. The
 * sets are read-only, are built once in the static initializer, and are shared by every caller.
 */
package app.actions;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class BlockedDomains {
   public static final Set<String> adDomains;
   public static final Set<String> datingDomains;
   public static final Set<String> gamblingDomains;
   public static final Set<String> socialDomains;
   public static final Set<String> videoDomains;

   static {
      socialDomains = SetsKt.setOf(new String[]{"facebook.com", "www.facebook.com", "m.facebook.com", "fb.com", "instagram.com", "www.instagram.com", "cdninstagram.com", "twitter.com", "x.com", "t.co", "tiktok.com", "www.tiktok.com", "snapchat.com", "reddit.com", "www.reddit.com", "pinterest.com"});
      videoDomains = SetsKt.setOf(new String[]{"youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be", "googlevideo.com", "twitch.tv", "www.twitch.tv", "netflix.com", "hulu.com"});
      gamblingDomains = SetsKt.setOf(new String[]{"bet365.com", "draftkings.com", "fanduel.com", "bovada.lv", "stake.com", "williamhill.com", "888casino.com"});
      datingDomains = SetsKt.setOf(new String[]{"tinder.com", "hinge.co", "bumble.com", "okcupid.com", "match.com", "plentyoffish.com", "grindr.com"});
      adDomains = SetsKt.setOf(new String[]{"doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com", "google-analytics.com", "googletagmanager.com", "analytics.google.com", "adnxs.com", "adsrvr.org", "advertising.com", "taboola.com", "outbrain.com", "smartadserver.com", "adform.net", "moatads.com", "c3tag.com", "scorecardresearch.com", "quantserve.com", "chartbeat.com", "criteo.com", "rubiconproject.com", "openx.net", "pubmatic.com", "spotxchange.com", "lijit.com", "revcontent.com"});
      CollectionsKt.listOf(new String[]{"SOCIAL", "VIDEO", "GAMBLING", "DATING"});
   }

   /**
    * Matching is exact and case-sensitive, so "social" falls to the default. A null id throws
    * NullPointerException, because a switch on a String dereferences it.
    */
   public static Set<String> getCategoryDomains(String id) {
      switch (id) {
         case "SOCIAL": {
            return socialDomains;
         }
         case "VIDEO": {
            return videoDomains;
         }
         case "GAMBLING": {
            return gamblingDomains;
         }
         case "DATING": {
            return datingDomains;
         }
         // "ADS" resolves to the ad set in the same way as the four content categories.
         case "ADS": {
            return adDomains;
         }
         default: {
            // Any unknown id yields an empty read-only set, so callers get no hosts instead of an
            // exception.
            return SetsKt.emptySet();
         }
      }
   }
}
