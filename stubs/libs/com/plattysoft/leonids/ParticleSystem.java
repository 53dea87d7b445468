// Stand-in for Leonids' ParticleSystem: not served by any registry; only the members this app calls.
// It draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

public class ParticleSystem {
    private float mSpeedMin, mSpeedMax;

    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
    }

    public void setSpeedRange(float speedMin, float speedMax) {
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
    }

    public void emit(View emitter, int particlesPerSecond) {
    }
}
