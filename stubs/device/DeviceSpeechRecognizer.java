/*
 * Part of the stand-in device (see README): the device's speech service, on Robolectric's
 * SpeechRecognizer. It answers from the 16-bit PCM handed to it as EXTRA_AUDIO_SOURCE: each
 * stretch of sound after a pause of 100 ms or more is a word, named after the biasing phrases'
 * words in turn, with its start as the word's time. Audio without sound gets ERROR_NO_MATCH.
 */
package device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognitionPart;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
public class DeviceSpeechRecognizer extends ShadowSpeechRecognizerImpl {
    private RecognitionListener listener;
    private Runnable answer;

    @Override
    @Implementation
    protected void startListening(Intent intent) {
        super.startListening(intent);
        answer = answer(intent);
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    @Override
    @Implementation
    protected void handleChangeListener(RecognitionListener listener) {
        super.handleChangeListener(listener);
        this.listener = listener;
        deliver();
    }

    private void deliver() {
        if (listener == null || answer == null) return;
        Runnable now = answer;
        answer = null;
        now.run();
    }

    private Runnable answer(Intent intent) {
        ParcelFileDescriptor source = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.class);
        int rate = intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
        int channels = intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        List<String> names = new ArrayList<>();
        for (String phrase : intent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS)) {
            names.addAll(Arrays.asList(phrase.trim().split("\\s+")));
        }
        byte[] bytes;
        try (FileInputStream in = new FileInputStream(source.getFileDescriptor())) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            // An unreadable audio source answers ERROR_AUDIO.
            return () -> triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        }
        short[] pcm = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        // 20 ms blocks; a block with an RMS over 500 has sound.
        int block = Math.max(1, rate / 50) * channels;
        ArrayList<RecognitionPart> parts = new ArrayList<>();
        // Starting at 5 lets sound in the very first block count as a word at 0 ms.
        int quiet = 5;
        for (int start = 0; start + block <= pcm.length; start += block) {
            double power = 0;
            for (int i = start; i < start + block; i++) power += (double) pcm[i] * pcm[i];
            boolean sound = Math.sqrt(power / block) > 500;
            if (sound && quiet >= 5) {
                // Without biasing phrases every word is named "word".
                String word = names.isEmpty() ? "word" : names.get(parts.size() % names.size());
                // At 16000 Hz mono a block is 320 samples, so a word starting at block 30 gets 30
                // * 320 * 1000 / 16000 = 600 ms.
                parts.add(new RecognitionPart.Builder(word).setTimestampMillis(start / channels * 1000L / rate).build());
            }
            quiet = sound ? 0 : quiet + 1;
        }
        if (parts.isEmpty()) return () -> triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        StringBuilder text = new StringBuilder();
        for (RecognitionPart part : parts) text.append(text.length() == 0 ? "" : " ").append(part.getRawText());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text.toString())));
        results.putParcelableArrayList(SpeechRecognizer.RECOGNITION_PARTS, parts);
        return () -> triggerOnResults(results);
    }
}
