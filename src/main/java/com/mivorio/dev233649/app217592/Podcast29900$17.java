package com.mivorio.dev233649.app217592;

final class Podcast29900$17 implements Runnable {
   final Podcast29900 owner;
   final AudioItem item;

   Podcast29900$17(Podcast29900 podcast, AudioItem item) {
      this.owner = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Podcast29900.access$4700(this.owner);
      Podcast29900.access$4900(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Podcast29900.access$4500(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
