package com.mivorio.dev233649.app217592;

import android.widget.Toast;

final class Podcast29900$18 implements Runnable {
   final Podcast29900 owner;

   Podcast29900$18(Podcast29900 podcast) {
      this.owner = podcast;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
