package com.mivorio.dev233649.app217592;

final class Podcast29901$15 implements TrackInfoFetchTask.Listener {
   final Podcast29901 owner;
   final AudioItem item;

   Podcast29901$15(Podcast29901 podcast, AudioItem item) {
      this.owner = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo info) {
      Podcast29901.access$2700(this.owner, this.item, info);
   }

   @Override
   public final void onFailure(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned HTML on the owner; any other failure code
      // leaves lastHtml untouched.
      if (errorCode == -3 || errorCode == -1) {
         this.owner.lastHtml = html;
      }

   }
}
