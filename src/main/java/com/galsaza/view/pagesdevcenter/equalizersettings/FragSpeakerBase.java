package com.galsaza.view.pagesdevcenter.equalizersettings;

import android.support.v4.app.Fragment;

/**
 * Base of the pages that work on one speaker.
 */
public class FragSpeakerBase extends Fragment {
}
