/*
 * Producer works out the percentage of parts done with integer division (part 3 of 8 gives 37),
 * then starts itself and passes that percentage to LoadUpload.produce.
 */
package com.obmemex.android.uhub;

import android.util.Log;

class Producer extends Thread {
	private LoadUpload loadupload;
	private int p_done;
	Producer(LoadUpload loadupload, int totalpart, int partno) {
		this.loadupload = loadupload;
		// percentage of parts done
		p_done = partno * 100 / totalpart;
		Log.d("AllUploadsDBHandle", "Producer done = " + p_done);
		start();
	}

	public void run() {
			Log.d("AllUploadsDBHandle", "Producer run done = " + p_done);
			loadupload.produce(p_done);
	}
}
