package com.galbenia.android.year2053;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class Typewriter extends TextView{
    private static final String TAG = "Typewriter";
    private CharSequence mText;
    private int mIndex;
    // User-settable character delay, default set to 500 ms
    private long mDelay = 500;
    private long typeWriterTime;
    private long realElapsedTime;
    private long dialogueBlockIndividualRunStartTime = 0;
    private long dynamicDelay = 0;
    private Handler mHandler = new Handler();
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // mIndex runs from 0 to the text length inclusive. An n-character text therefore takes
            // n+1 runs, the first showing nothing.
            setText(mText.subSequence(0, mIndex++));

            // Factor in the runtime of the dialogue block's typewriter animation
            // Add the run time of this iteration to realElapsedTime
            realElapsedTime += System.currentTimeMillis() - dialogueBlockIndividualRunStartTime;

            // Add the intended runtime of this iteration to typeWriterTime; the first iteration
            // is posted without a delay
            if (mIndex > 1) typeWriterTime += mDelay;

            // Example with mDelay 500: planned 1000 against real 1120 gives a lag of 120, so the
            // next delay is 380. Any lag over 500 gives 0. A lag of exactly 500 leaves the
            // previous delay unchanged.
            if (typeWriterTime == realElapsedTime) {
                dynamicDelay = mDelay;
            } else if (typeWriterTime < realElapsedTime) {
                // Running behind: shorten the next delay by the lag, or skip it entirely
                if ((realElapsedTime - typeWriterTime) > mDelay ) {
                    dynamicDelay = 0;
                } else if ((realElapsedTime - typeWriterTime) < mDelay) {
                    dynamicDelay = mDelay - (realElapsedTime - typeWriterTime);
                }
            } else {
                dynamicDelay = mDelay;
            }

        // Keeps posting until the full text has been shown.
        if (mIndex <= mText.length()) {
            dialogueBlockIndividualRunStartTime = System.currentTimeMillis();
            mHandler.postDelayed(characterAdder, dynamicDelay);
        } else {
            mHandler.removeCallbacks(characterAdder);
        }
    }
};

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If noScroll is set, the whole text appears at once. Pending callbacks are removed first so
     * that an earlier animation does not keep typing.
     */
    public void animateText(CharSequence text, boolean noScroll) {
        dialogueBlockIndividualRunStartTime = System.currentTimeMillis();
        realElapsedTime = 0;
        typeWriterTime = 0;
        mText = text;
        mIndex = 0;
        setText("");
        mHandler.removeCallbacks(characterAdder);

        if(noScroll) {
            setText(mText);
        } else {
            mHandler.post(characterAdder);
        }

    }

    /**
     * Also applies to an animation already running, starting from its next run.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

}
