/*
 * Maps an AMR mode to the frame size that callers pass to the native codec calls.
 */
package com.weldarix.osa.prm.amr;

import com.weldarix.osa.prm.utils.AmrMode;

public final class FrameSizes {

	public static int getFrameSize(AmrMode mode) {
		int frameSize;

		switch (mode) {
		case AMR475:
			frameSize = 13;
			break;

		case AMR515:
			frameSize = 14;
			break;

		case AMR590:
			frameSize = 16;
			break;

		case AMR670:
			frameSize = 18;
			break;

		case AMR740:
			frameSize = 20;
			break;

		case AMR795:
			frameSize = 21;
			break;

		case AMR102:
			frameSize = 27;
			break;

		// Every mode not listed above gets 32; a null mode makes the switch throw
		// NullPointerException.
		default:
			frameSize = 32;
			break;
		}

		return frameSize;
	}
}
