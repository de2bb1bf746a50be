/*
 * Exercises the voice settings screen against the in-memory server. Tapping a card previews that
 * voice and saves it on the account's first access point. A doubao voice preview is refused while
 * no key is bound, and a bound key and a registered clone end up on the server account.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mineto.androidmvp.stubs.AppServerStub;

import org.junit.Test;

public class VoiceTest extends HostTest {
    /** The state word on the card that shows the voice's name. */
    private String cardState(String voiceName) {
        // Finds the first place where the name ends a line and returns the line two below it. A
        // name that is not on screen makes indexOf give -1, and substring then throws.
        String screen = screenText();
        int index = screen.indexOf(voiceName + "\n");
        String[] lines = screen.substring(index).split("\n");
        return lines[2];
    }

    @Test
    public void tappingCardPreviewsAndChoosesVoice() {
        loggedIn();
        click("声音设置");
        waitForText("沉稳男声");
        click("温柔女声");
        assertEquals("加载中", cardState("温柔女声"));
        waitFor(() -> "停止".equals(cardState("温柔女声")));
        // The chosen card is saved as the first access point's voice id on the server.
        waitFor(() -> "platform-warm".equals(account().accessPoints.get(0).voiceId));
        // The playing card's waveform, detached and attached again as a recycled view is, keeps animating.
        VoiceWaveformView waveform = null;
        // Keeps the waveform whose parent's third child reads 停止, which is the playing card's. If
        // there is none, waveform stays null and the next line throws.
        for (View view : views(root())) {
            if (view instanceof VoiceWaveformView && "停止".equals(((TextView) ((ViewGroup) view.getParent()).getChildAt(2)).getText().toString())) {
                waveform = (VoiceWaveformView) view;
            }
        }
        ViewGroup playback = (ViewGroup) waveform.getParent();
        ViewGroup.LayoutParams params = waveform.getLayoutParams();
        playback.removeView(waveform);
        playback.addView(waveform, 0, params);
        // Clearing the flag first means a later true can only come from redraws during the 500 ms
        // after it is attached again.
        shadowOf(waveform).clearWasInvalidated();
        advance(500);
        assertTrue(shadowOf(waveform).wasInvalidated());
        assertEquals("停止", cardState("温柔女声"));
        click("温柔女声");
        waitFor(() -> "试听".equals(cardState("温柔女声")));
        click("沉稳男声");
        waitFor(() -> "停止".equals(cardState("沉稳男声")));
        waitFor(() -> "platform-calm".equals(account().accessPoints.get(0).voiceId));
        // Starting a preview on another card returns the first card to 试听.
        assertEquals("试听", cardState("温柔女声"));
    }

    @Test
    public void refusedPreviewShowsServerMessage() {
        loggedIn();
        click("声音设置");
        waitForText("爽快思思");
        click("爽快思思");
        // The server answers 409 for a doubao voice while the account's key is empty, so no
        // preview starts and the card stays on 试听.
        waitForToast("试听豆包音色前请先绑定豆包语音 Key");
        assertEquals("试听", cardState("爽快思思"));
    }

    @Test
    public void keyAndCloneAreStored() {
        loggedIn();
        click("声音设置");
        waitForText("未绑定豆包语音 Key");
        type("豆包语音 API Key", "ak-1234567890abcd");
        click("保存 Key");
        // The server masks a key of eight or more characters as its first four characters, ****,
        // then its last four, so ak-1234567890abcd shows as ak-1****abcd.
        waitForText("豆包语音已绑定 · ak-1****abcd");
        assertEquals("ak-1234567890abcd", account().doubaoKey);
        type("音色名称", "我的声音");
        type("自定义音色 ID", "S_abc12345");
        click("登记音色");
        waitForText("我的声音\n豆包语音");
        // Clones are stored as {name, speaker id}, so index 1 holds S_abc12345.
        assertEquals("S_abc12345", account().clones.get(0)[1]);
        assertTrue(screenText().indexOf("我的声音") < screenText().indexOf("温柔女声"));
    }
}
