/*
 * Decodes an AMR byte array through the native codec and returns the level bytes of the decoded
 * samples, not the samples themselves; each call opens and closes its own decoder handle.
 */
package com.weldarix.osa.prm.amr;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.AmrMode;
import com.weldarix.osa.prm.utils.ByteUtils;
import com.weldarix.osa.prm.utils.Utility;

public final class AmrDecoder {
	private static AmrDecoder instance;
	
	public static AmrDecoder getInstance(){
		if ( instance == null )
			instance = new AmrDecoder();
		return instance;
	}
	
	public final byte[] convertAmrToPcm(byte[] amrBytes) {
		AMRNBEncDec decoder = new AMRNBEncDec();
		int decodeHandle = decoder.Decoder_Interface_init();
		
		
		DecodeResult result = null;
		if (ByteUtils.isNotEmpty(amrBytes)) {
			// The mode read from the data picks the frame size.
			AmrMode mode = Utility.getAmrFrameType(amrBytes);
			int frameSize = FrameSizes.getFrameSize(mode);
			Logger.logInfo("AmrToPcm.convertAmrToPcm. frameSize="+frameSize);
			short[] samples = decoder.amr_to_pcm(decodeHandle, amrBytes, frameSize, 160, 0);
			
			byte[] pcmData = null;
			if (samples != null && samples.length != 0)
				pcmData = AMRNBEncDec.toPeakBytes(samples);
			
			result = new DecodeResult(this, pcmData, samples);
		}
		// Released whether or not decoding ran; empty input or an empty decode yields null.
		decoder.Decoder_Interface_exit(decodeHandle);
		
		byte[] data = null;		
		if (result != null){
			result.clearSamples();
			data = result.getBytes();
		}
		
		return data;
	}
}
