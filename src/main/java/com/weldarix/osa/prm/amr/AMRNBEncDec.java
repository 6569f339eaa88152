/*
 * Wraps a native AMR codec loaded in the static block: the init calls return integer handles that
 * the encode, decode and exit calls take back, and toPeakBytes reduces PCM samples to level bytes.
 */
package com.weldarix.osa.prm.amr;

public class AMRNBEncDec {
	
	static {
		System.loadLibrary("opencore_amr");
	}
	
	public native int Encoder_Interface_init(int dtx);

	public native void Encoder_Interface_exit(int st);
  
	public native int Decoder_Interface_init();

	public native void Decoder_Interface_exit(int st);
  
	public native byte[] pcm_to_amr(int state, int mode, short[] pcm,
			int start, int size, int bfi);
  
	public native short[] amr_to_pcm(int state, byte[] amr, int start,
			int size, int bfi);
  
  /*
   * One byte per 160-sample frame: the high byte of the extreme sample
   * with the larger magnitude.
   */
  public static byte[] toPeakBytes(short[] src) {

	  	final int step = 160;
		// A trailing partial frame is dropped: 400 samples give 2 bytes, and the last 80 samples
		// are never read.
		byte[] mPeakPowers = new byte[src.length / step];
		
		int i = 0, j = 0;
		for (int ii = 0; ii < src.length / step; ii++, i += step) {
			short max = 0;
			short min = 0;
			short smp;
			for (int k = 0; k < step; k++) {
				smp = src[i + k];
				max = (smp > max) ? smp : max;
				min = (smp < min) ? smp : min;
			}
			// A tie in magnitude picks min; the arithmetic shift keeps the sign, so 1000 gives 3
			// and -1000 gives -4.
			mPeakPowers[j] = (Math.abs(max) > Math.abs(min)) ? (byte) (max >> 8)
					: (byte) (min >> 8);
			j++;
		}
		return mPeakPowers;
	}

}
