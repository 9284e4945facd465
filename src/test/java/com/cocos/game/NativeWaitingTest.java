/*
 * Checks that two show calls give a single dialog that can't be cancelled, with a dimmed layer
 * holding a spinner, and that hiding it both dismisses the dialog and clears isShowing.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeWaitingTest {

    @Test
    public void showsOneDimmedSpinnerUntilHidden() throws Exception {
        ScriptSide script = new ScriptSide();
        NativeWaiting.showWaiting();
        NativeWaiting.showWaiting();
        // Idling runs whatever the calls posted to the main looper before anything is checked.
        script.idle();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(NativeWaiting.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup dim = (ViewGroup) root.getChildAt(0);
        // ARGB 0x99000000 is black at alpha 0x99, about 60 % opaque.
        assertEquals(0x99000000, ((ColorDrawable) dim.getBackground()).getColor());
        // The spinner is the dimmed layer's first child, inside the dialog's content root.
        assertTrue(dim.getChildAt(0) instanceof ProgressBar);

        NativeWaiting.hideWaiting();
        // The hide takes effect once the main looper has run.
        script.idle();
        assertFalse(dialog.isShowing());
        assertFalse(NativeWaiting.isShowing());
    }
}
