package com.mivorio.dev233649.app217592;

final class Podcast29901$16 implements TrackMetadataListener {
   final Podcast29901 owner;
   final AudioItem item;

   Podcast29901$16(Podcast29901 podcast, AudioItem item) {
      this.owner = podcast;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      Podcast29901.access$4700(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if (metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Podcast29901.access$4500(this.owner);
      this.owner.showingTrackInfo = true;
      Podcast29901.access$4900(this.owner);
      // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
      this.owner.showDialog(2);
   }
}
