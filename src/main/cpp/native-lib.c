/*
 * The native side of dcm.pianomidibleusb.midiplayer.FluidPlayer, on FluidSynth: one synthesizer
 * with the loaded sound font and an audio driver (alsa; with no sound device the driver is NULL
 * and the synthesizer still takes every event).
 */
#include <jni.h>
#include <fluidsynth.h>

static fluid_settings_t *settings = NULL;
static fluid_synth_t *synth = NULL;
static fluid_audio_driver_t *driver = NULL;

static void clean(void)
{
    if (driver != NULL) {
        delete_fluid_audio_driver(driver);
        driver = NULL;
    }
    if (synth != NULL) {
        delete_fluid_synth(synth);
        synth = NULL;
    }
    if (settings != NULL) {
        delete_fluid_settings(settings);
        settings = NULL;
    }
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_fluidSynthInit(JNIEnv *env, jobject obj, jstring soundFontFile)
{
    clean();
    settings = new_fluid_settings();
    fluid_settings_setstr(settings, "audio.driver", "alsa");
    synth = new_fluid_synth(settings);
    if (soundFontFile != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, soundFontFile, NULL);
        fluid_synth_sfload(synth, path, 1);
        (*env)->ReleaseStringUTFChars(env, soundFontFile, path);
    }
    driver = new_fluid_audio_driver(settings, synth);
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_sendNotaOn(JNIEnv *env, jobject obj, jint channel, jint noteNumber, jint velocity)
{
    if (synth != NULL)
        fluid_synth_noteon(synth, channel, noteNumber, velocity);
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_sendNotaOff(JNIEnv *env, jobject obj, jint channel, jint noteNumber, jint velocity)
{
    if (synth != NULL)
        fluid_synth_noteoff(synth, channel, noteNumber);
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_sendControlChange(JNIEnv *env, jobject obj, jint channel, jint controlNumber, jint controlValue)
{
    if (synth != NULL)
        fluid_synth_cc(synth, channel, controlNumber, controlValue);
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_sendProgramChange(JNIEnv *env, jobject obj, jint channel, jint programNumber)
{
    if (synth != NULL)
        fluid_synth_program_change(synth, channel, programNumber);
}

JNIEXPORT void JNICALL
Java_dcm_pianomidibleusb_midiplayer_FluidPlayer_fluidSynthClean(JNIEnv *env, jobject obj)
{
    clean();
}
