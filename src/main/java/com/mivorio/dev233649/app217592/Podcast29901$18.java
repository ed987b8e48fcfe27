package com.mivorio.dev233649.app217592;

import android.widget.Toast;

final class Podcast29901$18 implements Runnable {
   final Podcast29901 owner;

   Podcast29901$18(Podcast29901 podcast) {
      this.owner = podcast;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
