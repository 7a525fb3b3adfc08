/*
 * dspjni.c - the native DSP library behind zalronia.venom.dsp.DSPJni (built as lib.so).
 *
 * Frame (every command, DSPGenWriteDataCmd):
 *     0x55, len, data[0..len-1], checksum
 *   checksum = low byte of the sum of data[] (0x55 and len not included);
 *   CmdFrame.byteLength = len + 3, CmdFrame.abyData = the whole frame.
 *   This is the framing AppUtils.DSP_ParseResponse (and DSPParseResponse here) reads.
 *
 * Command payloads built here (then framed as above). Multi-byte numbers are
 * big-endian, values rounded to nearest and clamped to the field's range:
 *   HPF          {0x02, 0x20, channel, enable, order, ftype, fcHi, fcLo}      fc Hz, uint16
 *   LPF          {0x02, 0x21, channel, enable, order, ftype, fcHi, fcLo}      fc Hz, uint16
 *   EQ band      {0x02, 0x22, channel, band, fcHi, fcLo, qHi, qLo, gHi, gLo}
 *                  fc Hz uint16, q = Q*100 uint16, g = gain dB*10 int16
 *   EQ enable    {0x02, 0x23, enable}
 *   Delay        {0x02, 0x24, index, dHi, dLo}                                d = delay ms*100 uint16
 *   Gain         {0x02, 0x25, channel, gHi, gLo, mute, phase}                 g = gain dB*10 int16
 *   Read source            {0x05, 0x06}
 *   Read current profile   {0x05, 0x07}
 *   Read profile i         {0x05, 0x08, i}
 * Single-byte fields carry the caller's int as its low byte (e.g. phase -1 -> 0xFF).
 * What the callers pass (DspCommandManager / MainActivity / fragments):
 *   HPF/LPF "enable" is the crossover's bypass flag (1 = filter bypassed), order is the
 *   slope index 1..8 (6 dB/oct each), ftype is FilterType.getValue() (1..3);
 *   EQ band is 1..7 (1-based); EQ enable gets Bypass value / (eqBypass == BYPASS_ENABLE),
 *   i.e. 1 = EQ bypassed; Gain channel is channel+1 (1..6), mute is MuteStatus (0 = muted,
 *   1 = sound on), phase is Phase.getValue(); Delay index is the channel 0..5.
 *
 * DspCeoff bytes (device transfer and .ceoff files), packed little-endian, 811 bytes:
 *   off   0  flag            1 byte ('a' = valid)
 *   off   1  peq[6][7][3]    float32 (gain dB, Q, freq Hz)
 *   off 505  cross_over[6][8] float32 (HPfs, LPfs, HPtype, LPtype, HPslope, LPslope, HPbypass, LPbypass)
 *   off 697  gain[8]         float32 (channel i at index i+2)
 *   off 729  mute[8]         int32   (channel i at index i+2, 0 = muted)
 *   off 761  delay[6]        float32 (ms)
 *   off 785  phase[6]        int32   (1 = positive)
 *   off 809  source          1 byte
 *   off 810  peq_bypass      1 byte
 * Java char fields are stored as their low byte and read back as 0..255.
 * Names: 10 names x 11 bytes = 110 bytes, each name UTF-8 (as Profile.buildFromDspNames reads it),
 *   cut before the first character that would not fit whole, NUL padded.
 *
 * Curves (argument order as manager/EqualizerManager passes them):
 *   GetFreqDots(fs, n, freqs): n points log-spaced 20 Hz .. 20 kHz
 *   GenFilter(kind 1=LP/2=HP, fs, fc, slope(order), family 1=Butterworth/2=Linkwitz-Riley/3=Bessel,
 *             n, freqs, outDb)  - overwrites outDb (analog magnitude, dB)
 *   GetPeqDots(fs, f0, gainDb, Q, freqs, outDb, n) - overwrites outDb (RBJ peaking EQ, dB)
 *
 * No static mutable state: every class/field lookup is done per call.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLS_CMDFRAME   "zalronia/venom/dsp/CmdFrame"
#define CLS_DSPCEOFF   "zalronia/venom/dsp/DspCeoff"
#define CLS_DSPNAMES   "zalronia/venom/dsp/DspNames"
#define CLS_REPORT     "zalronia/venom/dsp/ReceiveReport"
#define CLS_DSPFILE    "zalronia/venom/dsp/DSP_FILE"

#define CEOFF_CH       6
#define CEOFF_BANDS    7
#define CEOFF_PEQ_VALS 3
#define CEOFF_XO_VALS  8
#define CEOFF_GAINS    8
#define CEOFF_MUTES    8
#define CEOFF_DELAYS   6
#define CEOFF_PHASES   6

#define OFF_FLAG       0
#define OFF_PEQ        1
#define OFF_XO         (OFF_PEQ + CEOFF_CH * CEOFF_BANDS * CEOFF_PEQ_VALS * 4)
#define OFF_GAIN       (OFF_XO + CEOFF_CH * CEOFF_XO_VALS * 4)
#define OFF_MUTE       (OFF_GAIN + CEOFF_GAINS * 4)
#define OFF_DELAY      (OFF_MUTE + CEOFF_MUTES * 4)
#define OFF_PHASE      (OFF_DELAY + CEOFF_DELAYS * 4)
#define OFF_SOURCE     (OFF_PHASE + CEOFF_PHASES * 4)
#define OFF_BYPASS     (OFF_SOURCE + 1)
#define CEOFF_SIZE     (OFF_BYPASS + 1)   /* 811 */

#define NAME_COUNT     10
#define NAME_LEN       11
#define NAMES_SIZE     (NAME_COUNT * NAME_LEN)   /* 110 */

#define DSPFILE_LEN_MAX 8000   /* as AppUtils.DSPFILE_LEN_MAX */

#define DB_FLOOR       (-300.0)

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ------------------------------------------------------------------------- */
/* small helpers                                                              */
/* ------------------------------------------------------------------------- */

static long round_clamp(double v, long lo, long hi)
{
    if (v != v) /* NaN */
        return 0;
    if (v <= (double)lo)
        return lo;
    if (v >= (double)hi)
        return hi;
    return lround(v);
}

static void put_u16be(unsigned char *p, long v)
{
    p[0] = (unsigned char)((v >> 8) & 0xFF);
    p[1] = (unsigned char)(v & 0xFF);
}

static void put_u32le(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)(v & 0xFF);
    p[1] = (unsigned char)((v >> 8) & 0xFF);
    p[2] = (unsigned char)((v >> 16) & 0xFF);
    p[3] = (unsigned char)((v >> 24) & 0xFF);
}

static uint32_t get_u32le(const unsigned char *p)
{
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static void put_f32le(unsigned char *p, float f)
{
    uint32_t u;
    memcpy(&u, &f, sizeof u);
    put_u32le(p, u);
}

static float get_f32le(const unsigned char *p)
{
    uint32_t u = get_u32le(p);
    float f;
    memcpy(&f, &u, sizeof f);
    return f;
}

/* Creates an object of the named class through its no-argument constructor. */
static jobject new_default(JNIEnv *env, const char *className)
{
    jclass cls = (*env)->FindClass(env, className);
    jmethodID ctor;
    jobject obj;
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor == NULL) {
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    obj = (*env)->NewObject(env, cls, ctor);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

static jbyteArray new_byte_array(JNIEnv *env, const unsigned char *data, jsize len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    return arr;
}

/* ------------------------------------------------------------------------- */
/* frames                                                                     */
/* ------------------------------------------------------------------------- */

/* Builds the CmdFrame {0x55, len, data..., checksum}. */
static jobject make_frame(JNIEnv *env, const unsigned char *data, int len)
{
    unsigned char frame[3 + 255];
    unsigned char sum = 0;
    jobject cmd;
    jclass cls;
    jfieldID fLen, fData;
    jbyteArray arr;
    int i;

    if (len < 0)
        len = 0;
    if (len > 255)
        len = 255;
    frame[0] = 0x55;
    frame[1] = (unsigned char)len;
    for (i = 0; i < len; i++) {
        frame[2 + i] = data[i];
        sum = (unsigned char)(sum + data[i]);
    }
    frame[2 + len] = sum;

    cmd = new_default(env, CLS_CMDFRAME);
    if (cmd == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, cmd);
    fLen = (*env)->GetFieldID(env, cls, "byteLength", "B");
    fData = (*env)->GetFieldID(env, cls, "abyData", "[B");
    (*env)->DeleteLocalRef(env, cls);
    if (fLen == NULL || fData == NULL)
        return NULL;
    arr = new_byte_array(env, frame, len + 3);
    if (arr == NULL)
        return NULL;
    (*env)->SetByteField(env, cmd, fLen, (jbyte)(len + 3));
    (*env)->SetObjectField(env, cmd, fData, arr);
    (*env)->DeleteLocalRef(env, arr);
    return cmd;
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGenWriteDataCmd(JNIEnv *env, jobject thiz, jbyteArray abyData, jbyte byLen)
{
    unsigned char buf[255];
    int len = (int)(unsigned char)byLen;
    jsize avail = abyData != NULL ? (*env)->GetArrayLength(env, abyData) : 0;
    (void)thiz;
    if (len > avail)
        len = avail;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, abyData, 0, len, (jbyte *)buf);
    return make_frame(env, buf, len);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetReadSourceCmd(JNIEnv *env, jobject thiz)
{
    static const unsigned char p[] = {0x05, 0x06};
    (void)thiz;
    return make_frame(env, p, (int)sizeof p);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetReadCurrentProfilesCmd(JNIEnv *env, jobject thiz)
{
    static const unsigned char p[] = {0x05, 0x07};
    (void)thiz;
    return make_frame(env, p, (int)sizeof p);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetReadProfilesCmd(JNIEnv *env, jobject thiz, jint iIndex)
{
    unsigned char p[3] = {0x05, 0x08, 0};
    (void)thiz;
    p[2] = (unsigned char)iIndex;
    return make_frame(env, p, 3);
}

static jobject pass_filter_cmd(JNIEnv *env, unsigned char reg, jint ch, jint enable, jdouble fc, jint order, jint ftype)
{
    unsigned char p[8];
    p[0] = 0x02;
    p[1] = reg;
    p[2] = (unsigned char)ch;
    p[3] = (unsigned char)enable;
    p[4] = (unsigned char)order;
    p[5] = (unsigned char)ftype;
    put_u16be(p + 6, round_clamp(fc, 0, 65535));
    return make_frame(env, p, 8);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetHpfCmd(JNIEnv *env, jobject thiz, jint iChannel, jint bEnable, jdouble dFc, jint iOrder, jint iFtype)
{
    (void)thiz;
    return pass_filter_cmd(env, 0x20, iChannel, bEnable, dFc, iOrder, iFtype);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetLpfCmd(JNIEnv *env, jobject thiz, jint iChannel, jint bEnable, jdouble dFc, jint iOrder, jint iFtype)
{
    (void)thiz;
    return pass_filter_cmd(env, 0x21, iChannel, bEnable, dFc, iOrder, iFtype);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetEqCmd(JNIEnv *env, jobject thiz, jint iChannel, jint iFCIndex, jdouble dFc, jdouble dQ, jdouble dGain)
{
    unsigned char p[10];
    (void)thiz;
    p[0] = 0x02;
    p[1] = 0x22;
    p[2] = (unsigned char)iChannel;
    p[3] = (unsigned char)iFCIndex;
    put_u16be(p + 4, round_clamp(dFc, 0, 65535));
    put_u16be(p + 6, round_clamp(dQ * 100.0, 0, 65535));
    put_u16be(p + 8, round_clamp(dGain * 10.0, -32768, 32767));
    return make_frame(env, p, 10);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPEnableEqCmd(JNIEnv *env, jobject thiz, jint bEnable)
{
    unsigned char p[3] = {0x02, 0x23, 0};
    (void)thiz;
    p[2] = (unsigned char)bEnable;
    return make_frame(env, p, 3);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetDelayCmd(JNIEnv *env, jobject thiz, jint iIndex, jdouble dDelay)
{
    unsigned char p[5];
    (void)thiz;
    p[0] = 0x02;
    p[1] = 0x24;
    p[2] = (unsigned char)iIndex;
    put_u16be(p + 3, round_clamp(dDelay * 100.0, 0, 65535));
    return make_frame(env, p, 5);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPGetGainCmd(JNIEnv *env, jobject thiz, jint iChannel, jdouble dGain, jint iMute, jint iPhase)
{
    unsigned char p[7];
    (void)thiz;
    p[0] = 0x02;
    p[1] = 0x25;
    p[2] = (unsigned char)iChannel;
    put_u16be(p + 3, round_clamp(dGain * 10.0, -32768, 32767));
    p[5] = (unsigned char)iMute;
    p[6] = (unsigned char)iPhase;
    return make_frame(env, p, 7);
}

/* ------------------------------------------------------------------------- */
/* DspCeoff <-> bytes                                                         */
/* ------------------------------------------------------------------------- */

/* Reads up to n floats of a float[] (missing entries stay 0). */
static void read_floats(JNIEnv *env, jobject arr, float *out, jsize n)
{
    jsize len;
    if (arr == NULL)
        return;
    len = (*env)->GetArrayLength(env, (jarray)arr);
    if (len > n)
        len = n;
    if (len > 0)
        (*env)->GetFloatArrayRegion(env, (jfloatArray)arr, 0, len, out);
}

static void read_ints(JNIEnv *env, jobject arr, jint *out, jsize n)
{
    jsize len;
    if (arr == NULL)
        return;
    len = (*env)->GetArrayLength(env, (jarray)arr);
    if (len > n)
        len = n;
    if (len > 0)
        (*env)->GetIntArrayRegion(env, (jintArray)arr, 0, len, out);
}

/* Reads up to n values of the object's float[] / int[] field f. */
static void field_floats(JNIEnv *env, jobject obj, jfieldID f, float *out, jsize n)
{
    jobject arr = (*env)->GetObjectField(env, obj, f);
    read_floats(env, arr, out, n);
    if (arr != NULL)
        (*env)->DeleteLocalRef(env, arr);
}

static void field_ints(JNIEnv *env, jobject obj, jfieldID f, jint *out, jsize n)
{
    jobject arr = (*env)->GetObjectField(env, obj, f);
    read_ints(env, arr, out, n);
    if (arr != NULL)
        (*env)->DeleteLocalRef(env, arr);
}

/* Serialises a DspCeoff into buf (CEOFF_SIZE bytes). Missing arrays/entries give zeros.
 * Returns 0, or -1 on a pending Java exception. */
static int ceoff_to_bytes(JNIEnv *env, jobject ceoff, unsigned char *buf)
{
    float peq[CEOFF_CH][CEOFF_BANDS][CEOFF_PEQ_VALS];
    float xo[CEOFF_CH][CEOFF_XO_VALS];
    float gain[CEOFF_GAINS], delay[CEOFF_DELAYS];
    jint mute[CEOFF_MUTES], phase[CEOFF_PHASES];
    jchar flag = 0, source = 0, bypass = 0;
    jclass cls;
    jobject o, row, cell;
    jsize n1, n2;
    int i, j, k, off;

    memset(buf, 0, CEOFF_SIZE);
    memset(peq, 0, sizeof peq);
    memset(xo, 0, sizeof xo);
    memset(gain, 0, sizeof gain);
    memset(delay, 0, sizeof delay);
    memset(mute, 0, sizeof mute);
    memset(phase, 0, sizeof phase);
    if (ceoff == NULL)
        return 0;

    cls = (*env)->GetObjectClass(env, ceoff);
#define FID(name, sig) (*env)->GetFieldID(env, cls, name, sig)
    {
        jfieldID fFlag = FID("flag", "C");
        jfieldID fPeq = FID("peq", "[[[F");
        jfieldID fXo = FID("cross_over", "[[F");
        jfieldID fGain = FID("gain", "[F");
        jfieldID fMute = FID("mute", "[I");
        jfieldID fDelay = FID("delay", "[F");
        jfieldID fPhase = FID("phase", "[I");
        jfieldID fSource = FID("source", "C");
        jfieldID fBypass = FID("peq_bypass", "C");
#undef FID
        (*env)->DeleteLocalRef(env, cls);
        if (!fFlag || !fPeq || !fXo || !fGain || !fMute || !fDelay || !fPhase || !fSource || !fBypass)
            return -1;

        flag = (*env)->GetCharField(env, ceoff, fFlag);
        source = (*env)->GetCharField(env, ceoff, fSource);
        bypass = (*env)->GetCharField(env, ceoff, fBypass);

        o = (*env)->GetObjectField(env, ceoff, fPeq);
        if (o != NULL) {
            n1 = (*env)->GetArrayLength(env, (jarray)o);
            for (i = 0; i < CEOFF_CH && i < n1; i++) {
                row = (*env)->GetObjectArrayElement(env, (jobjectArray)o, i);
                if (row == NULL)
                    continue;
                n2 = (*env)->GetArrayLength(env, (jarray)row);
                for (j = 0; j < CEOFF_BANDS && j < n2; j++) {
                    cell = (*env)->GetObjectArrayElement(env, (jobjectArray)row, j);
                    read_floats(env, cell, peq[i][j], CEOFF_PEQ_VALS);
                    if (cell != NULL)
                        (*env)->DeleteLocalRef(env, cell);
                }
                (*env)->DeleteLocalRef(env, row);
            }
            (*env)->DeleteLocalRef(env, o);
        }

        o = (*env)->GetObjectField(env, ceoff, fXo);
        if (o != NULL) {
            n1 = (*env)->GetArrayLength(env, (jarray)o);
            for (i = 0; i < CEOFF_CH && i < n1; i++) {
                row = (*env)->GetObjectArrayElement(env, (jobjectArray)o, i);
                read_floats(env, row, xo[i], CEOFF_XO_VALS);
                if (row != NULL)
                    (*env)->DeleteLocalRef(env, row);
            }
            (*env)->DeleteLocalRef(env, o);
        }

        field_floats(env, ceoff, fGain, gain, CEOFF_GAINS);
        field_ints(env, ceoff, fMute, mute, CEOFF_MUTES);
        field_floats(env, ceoff, fDelay, delay, CEOFF_DELAYS);
        field_ints(env, ceoff, fPhase, phase, CEOFF_PHASES);
    }
    if ((*env)->ExceptionCheck(env))
        return -1;

    buf[OFF_FLAG] = (unsigned char)(flag & 0xFF);
    off = OFF_PEQ;
    for (i = 0; i < CEOFF_CH; i++)
        for (j = 0; j < CEOFF_BANDS; j++)
            for (k = 0; k < CEOFF_PEQ_VALS; k++, off += 4)
                put_f32le(buf + off, peq[i][j][k]);
    off = OFF_XO;
    for (i = 0; i < CEOFF_CH; i++)
        for (j = 0; j < CEOFF_XO_VALS; j++, off += 4)
            put_f32le(buf + off, xo[i][j]);
    for (i = 0; i < CEOFF_GAINS; i++)
        put_f32le(buf + OFF_GAIN + 4 * i, gain[i]);
    for (i = 0; i < CEOFF_MUTES; i++)
        put_u32le(buf + OFF_MUTE + 4 * i, (uint32_t)mute[i]);
    for (i = 0; i < CEOFF_DELAYS; i++)
        put_f32le(buf + OFF_DELAY + 4 * i, delay[i]);
    for (i = 0; i < CEOFF_PHASES; i++)
        put_u32le(buf + OFF_PHASE + 4 * i, (uint32_t)phase[i]);
    buf[OFF_SOURCE] = (unsigned char)(source & 0xFF);
    buf[OFF_BYPASS] = (unsigned char)(bypass & 0xFF);
    return 0;
}

/* A new float[] / int[] of the n little-endian values at p (n <= 8). */
static jfloatArray floats_le(JNIEnv *env, const unsigned char *p, jsize n)
{
    float v[8];
    jsize i;
    jfloatArray a = (*env)->NewFloatArray(env, n);
    for (i = 0; i < n; i++)
        v[i] = get_f32le(p + 4 * i);
    if (a != NULL)
        (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jintArray ints_le(JNIEnv *env, const unsigned char *p, jsize n)
{
    jint v[8];
    jsize i;
    jintArray a = (*env)->NewIntArray(env, n);
    for (i = 0; i < n; i++)
        v[i] = (jint)get_u32le(p + 4 * i);
    if (a != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

/* Sets the object's field f to arr and drops the local reference; -1 when arr could not be made. */
static int set_array_field(JNIEnv *env, jobject obj, jfieldID f, jobject arr)
{
    if (arr == NULL)
        return -1;
    (*env)->SetObjectField(env, obj, f, arr);
    (*env)->DeleteLocalRef(env, arr);
    return 0;
}

/* Builds a DspCeoff from buf. buf == NULL (missing/short input) gives a DspCeoff whose
 * flag is 0 (not 'a') with all arrays allocated at their shapes and zeroed. */
static jobject ceoff_from_bytes(JNIEnv *env, const unsigned char *buf)
{
    static const unsigned char zeros[CEOFF_SIZE];
    jobject obj, result = NULL;
    jclass cls, fcls = NULL, f2cls = NULL;
    jfieldID fFlag, fPeq, fXo, fGain, fMute, fDelay, fPhase, fSource, fBypass;
    jobjectArray peq = NULL, xo = NULL, plane;
    jobject arr;
    int i, j, off;

    if (buf == NULL)
        buf = zeros;

    obj = new_default(env, CLS_DSPCEOFF);
    if (obj == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, obj);
    fFlag = (*env)->GetFieldID(env, cls, "flag", "C");
    fPeq = (*env)->GetFieldID(env, cls, "peq", "[[[F");
    fXo = (*env)->GetFieldID(env, cls, "cross_over", "[[F");
    fGain = (*env)->GetFieldID(env, cls, "gain", "[F");
    fMute = (*env)->GetFieldID(env, cls, "mute", "[I");
    fDelay = (*env)->GetFieldID(env, cls, "delay", "[F");
    fPhase = (*env)->GetFieldID(env, cls, "phase", "[I");
    fSource = (*env)->GetFieldID(env, cls, "source", "C");
    fBypass = (*env)->GetFieldID(env, cls, "peq_bypass", "C");
    (*env)->DeleteLocalRef(env, cls);
    if (!fFlag || !fPeq || !fXo || !fGain || !fMute || !fDelay || !fPhase || !fSource || !fBypass)
        return NULL;

    (*env)->SetCharField(env, obj, fFlag, (jchar)buf[OFF_FLAG]);
    (*env)->SetCharField(env, obj, fSource, (jchar)buf[OFF_SOURCE]);
    (*env)->SetCharField(env, obj, fBypass, (jchar)buf[OFF_BYPASS]);

    /* peq: float[6][7][3] */
    fcls = (*env)->FindClass(env, "[F");
    f2cls = (*env)->FindClass(env, "[[F");
    if (fcls == NULL || f2cls == NULL)
        goto out;
    peq = (*env)->NewObjectArray(env, CEOFF_CH, f2cls, NULL);
    if (peq == NULL)
        goto out;
    off = OFF_PEQ;
    for (i = 0; i < CEOFF_CH; i++) {
        plane = (*env)->NewObjectArray(env, CEOFF_BANDS, fcls, NULL);
        if (plane == NULL)
            goto out;
        for (j = 0; j < CEOFF_BANDS; j++, off += 4 * CEOFF_PEQ_VALS) {
            arr = floats_le(env, buf + off, CEOFF_PEQ_VALS);
            if (arr == NULL)
                goto out;
            (*env)->SetObjectArrayElement(env, plane, j, arr);
            (*env)->DeleteLocalRef(env, arr);
        }
        (*env)->SetObjectArrayElement(env, peq, i, plane);
        (*env)->DeleteLocalRef(env, plane);
    }
    (*env)->SetObjectField(env, obj, fPeq, peq);

    /* cross_over: float[6][8] */
    xo = (*env)->NewObjectArray(env, CEOFF_CH, fcls, NULL);
    if (xo == NULL)
        goto out;
    off = OFF_XO;
    for (i = 0; i < CEOFF_CH; i++, off += 4 * CEOFF_XO_VALS) {
        arr = floats_le(env, buf + off, CEOFF_XO_VALS);
        if (arr == NULL)
            goto out;
        (*env)->SetObjectArrayElement(env, xo, i, arr);
        (*env)->DeleteLocalRef(env, arr);
    }
    (*env)->SetObjectField(env, obj, fXo, xo);

    if (set_array_field(env, obj, fGain, floats_le(env, buf + OFF_GAIN, CEOFF_GAINS)) != 0
        || set_array_field(env, obj, fMute, ints_le(env, buf + OFF_MUTE, CEOFF_MUTES)) != 0
        || set_array_field(env, obj, fDelay, floats_le(env, buf + OFF_DELAY, CEOFF_DELAYS)) != 0
        || set_array_field(env, obj, fPhase, ints_le(env, buf + OFF_PHASE, CEOFF_PHASES)) != 0)
        goto out;

    if (!(*env)->ExceptionCheck(env))
        result = obj;
out:
    /* result stays NULL only with a pending Java exception (e.g. OutOfMemoryError) */
    if (peq != NULL)
        (*env)->DeleteLocalRef(env, peq);
    if (xo != NULL)
        (*env)->DeleteLocalRef(env, xo);
    if (fcls != NULL)
        (*env)->DeleteLocalRef(env, fcls);
    if (f2cls != NULL)
        (*env)->DeleteLocalRef(env, f2cls);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_zalronia_venom_dsp_DSPJni_convertDspCeoffStructToByteArray(JNIEnv *env, jobject thiz, jobject dspCeoff)
{
    unsigned char buf[CEOFF_SIZE];
    (void)thiz;
    if (ceoff_to_bytes(env, dspCeoff, buf) != 0)
        return NULL;
    return new_byte_array(env, buf, CEOFF_SIZE);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPParseDspCeoff(JNIEnv *env, jobject thiz, jbyteArray abyData)
{
    unsigned char buf[CEOFF_SIZE];
    (void)thiz;
    /* Longer input (trailing bytes) is accepted and the extra ignored; shorter gives flag 0. */
    if (abyData == NULL || (*env)->GetArrayLength(env, abyData) < CEOFF_SIZE)
        return ceoff_from_bytes(env, NULL);
    (*env)->GetByteArrayRegion(env, abyData, 0, CEOFF_SIZE, (jbyte *)buf);
    return ceoff_from_bytes(env, buf);
}

/* Java String -> malloc'ed real UTF-8 (not JNI's modified UTF-8), via String.getBytes("UTF-8"). */
static char *path_utf8(JNIEnv *env, jstring s)
{
    jclass cls;
    jmethodID mid;
    jstring cs;
    jbyteArray bytes;
    jsize n;
    char *out;

    if (s == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, s);
    mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL)
        return NULL;
    cs = (*env)->NewStringUTF(env, "UTF-8");
    if (cs == NULL)
        return NULL;
    bytes = (jbyteArray)(*env)->CallObjectMethod(env, s, mid, cs);
    (*env)->DeleteLocalRef(env, cs);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    if (bytes == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, bytes);
    out = (char *)malloc((size_t)n + 1);
    if (out != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)out);
        out[n] = '\0';
        if (memchr(out, '\0', (size_t)n) != NULL) { /* embedded NUL: not a valid path */
            free(out);
            out = NULL;
        }
    }
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

JNIEXPORT jint JNICALL
Java_zalronia_venom_dsp_DSPJni_saveProfileToLocalFile(JNIEnv *env, jobject thiz, jstring sPath, jobject dspCeoff)
{
    unsigned char buf[CEOFF_SIZE];
    char *path;
    FILE *fp;
    int ok;
    (void)thiz;

    if (dspCeoff == NULL)
        return -1;
    if (ceoff_to_bytes(env, dspCeoff, buf) != 0)
        return -1;
    path = path_utf8(env, sPath);
    if (path == NULL || path[0] == '\0') {
        free(path);
        return -1;
    }
    fp = fopen(path, "wb"); /* truncates an existing file */
    free(path);
    if (fp == NULL)
        return -1;
    ok = fwrite(buf, 1, CEOFF_SIZE, fp) == CEOFF_SIZE;
    if (fclose(fp) != 0)
        ok = 0;
    return ok ? 0 : -1;
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_readFromLocalFile(JNIEnv *env, jobject thiz, jstring sPath)
{
    unsigned char buf[CEOFF_SIZE + 1];
    char *path;
    FILE *fp;
    size_t n;
    (void)thiz;

    path = path_utf8(env, sPath);
    if (path == NULL)
        return ceoff_from_bytes(env, NULL);
    fp = fopen(path, "rb");
    free(path);
    if (fp == NULL)
        return ceoff_from_bytes(env, NULL);
    n = fread(buf, 1, sizeof buf, fp);
    fclose(fp);
    /* a .ceoff file is exactly CEOFF_SIZE bytes; anything else is not one */
    if (n != CEOFF_SIZE)
        return ceoff_from_bytes(env, NULL);
    return ceoff_from_bytes(env, buf);
}

/* ------------------------------------------------------------------------- */
/* names                                                                      */
/* ------------------------------------------------------------------------- */

/* UTF-8 bytes of code point c into u; returns their count (1..4) */
static int utf8_encode(unsigned long c, unsigned char *u)
{
    if (c < 0x80) {
        u[0] = (unsigned char)c;
        return 1;
    }
    if (c < 0x800) {
        u[0] = (unsigned char)(0xC0 | (c >> 6));
        u[1] = (unsigned char)(0x80 | (c & 0x3F));
        return 2;
    }
    if (c < 0x10000) {
        u[0] = (unsigned char)(0xE0 | (c >> 12));
        u[1] = (unsigned char)(0x80 | ((c >> 6) & 0x3F));
        u[2] = (unsigned char)(0x80 | (c & 0x3F));
        return 3;
    }
    u[0] = (unsigned char)(0xF0 | (c >> 18));
    u[1] = (unsigned char)(0x80 | ((c >> 12) & 0x3F));
    u[2] = (unsigned char)(0x80 | ((c >> 6) & 0x3F));
    u[3] = (unsigned char)(0x80 | (c & 0x3F));
    return 4;
}

JNIEXPORT jbyteArray JNICALL
Java_zalronia_venom_dsp_DSPJni_convertDspNameStructToByteArray(JNIEnv *env, jobject thiz, jobject dspNames)
{
    unsigned char buf[NAMES_SIZE];
    jchar row[NAME_LEN];
    jobjectArray names = NULL;
    jsize n = 0, len;
    int i, j, k, m;
    unsigned long c;
    unsigned char u[4];
    (void)thiz;

    memset(buf, 0, sizeof buf);
    if (dspNames != NULL) {
        jclass cls = (*env)->GetObjectClass(env, dspNames);
        jfieldID f = (*env)->GetFieldID(env, cls, "name", "[[C");
        (*env)->DeleteLocalRef(env, cls);
        if (f == NULL)
            return NULL;
        names = (jobjectArray)(*env)->GetObjectField(env, dspNames, f);
    }
    if (names != NULL)
        n = (*env)->GetArrayLength(env, names);
    for (i = 0; i < NAME_COUNT && i < n; i++) {
        jcharArray r = (jcharArray)(*env)->GetObjectArrayElement(env, names, i);
        if (r == NULL)
            continue;
        len = (*env)->GetArrayLength(env, r);
        if (len > NAME_LEN)
            len = NAME_LEN;
        memset(row, 0, sizeof row);
        if (len > 0)
            (*env)->GetCharArrayRegion(env, r, 0, len, row);
        /* UTF-8 up to the first NUL char; a surrogate pair is one character */
        for (j = 0, k = 0; j < NAME_LEN && row[j] != 0; j++) {
            c = row[j];
            if (c >= 0xD800 && c < 0xDC00 && j + 1 < NAME_LEN && row[j + 1] >= 0xDC00 && row[j + 1] < 0xE000)
                c = 0x10000 + ((c - 0xD800) << 10) + (row[++j] - 0xDC00);
            m = utf8_encode(c, u);
            if (k + m > NAME_LEN)
                break;
            memcpy(buf + i * NAME_LEN + k, u, (size_t)m);
            k += m;
        }
        (*env)->DeleteLocalRef(env, r);
    }
    if (names != NULL)
        (*env)->DeleteLocalRef(env, names);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return new_byte_array(env, buf, NAMES_SIZE);
}

JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPParseDspName(JNIEnv *env, jobject thiz, jbyteArray abyData)
{
    unsigned char buf[NAMES_SIZE];
    jchar row[NAME_LEN];
    jobject obj;
    jclass cls, ccls;
    jfieldID f;
    jobjectArray names;
    int i, j;
    (void)thiz;

    /* short or missing input: all names empty (the app shows MEM1..MEM10) */
    memset(buf, 0, sizeof buf);
    if (abyData != NULL && (*env)->GetArrayLength(env, abyData) >= NAMES_SIZE)
        (*env)->GetByteArrayRegion(env, abyData, 0, NAMES_SIZE, (jbyte *)buf);

    obj = new_default(env, CLS_DSPNAMES);
    if (obj == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, obj);
    f = (*env)->GetFieldID(env, cls, "name", "[[C");
    (*env)->DeleteLocalRef(env, cls);
    if (f == NULL)
        return NULL;
    ccls = (*env)->FindClass(env, "[C");
    if (ccls == NULL)
        return NULL;
    names = (*env)->NewObjectArray(env, NAME_COUNT, ccls, NULL);
    (*env)->DeleteLocalRef(env, ccls);
    if (names == NULL)
        return NULL;
    for (i = 0; i < NAME_COUNT; i++) {
        jcharArray r = (*env)->NewCharArray(env, NAME_LEN);
        if (r == NULL)
            return NULL;
        for (j = 0; j < NAME_LEN; j++)
            row[j] = (jchar)buf[i * NAME_LEN + j];
        (*env)->SetCharArrayRegion(env, r, 0, NAME_LEN, row);
        (*env)->SetObjectArrayElement(env, names, i, r);
        (*env)->DeleteLocalRef(env, r);
    }
    (*env)->SetObjectField(env, obj, f, names);
    (*env)->DeleteLocalRef(env, names);
    return obj;
}

/* ------------------------------------------------------------------------- */
/* response parser: the twin of AppUtils.DSP_ParseResponse                     */
/* ------------------------------------------------------------------------- */

/*
 * Same state machine as the Java one, including its signed-byte arithmetic:
 * header 0x55, length byte (signed, as Java's byte), at least one data byte, byte-sum
 * checksum. On a good checksum iSignal = 1 and, by the first data byte:
 *   1 file start (len hi, len lo), 2 file data, 3 file end, 4 error (iType = 2).
 * A complete file (end frame when the received count equals the announced length) sets
 * file.file_len and, when shorter than 8000 bytes, file.file_dat and iType = 1 (else iType 2).
 * iLen: the number of bytes of abyData to read (DspCommandManager.parseResponse passes the
 * response length there); 0, negative or larger than the array reads the whole array.
 */
JNIEXPORT jobject JNICALL
Java_zalronia_venom_dsp_DSPJni_DSPParseResponse(JNIEnv *env, jobject thiz, jbyteArray abyData, jint iLen, jobject report)
{
    jclass rcls, fcls;
    jfieldID fSignal, fType, fFile, fFileLen, fFileDat;
    jobject file;
    jbyte *in = NULL;
    jsize len;
    signed char cmd[256];
    unsigned char *pack_buf = NULL;
    int state = 0;
    signed char chk_sum = 0, pack_len = 0, pack_idx = 0;
    int data_len = 0, data_idx = 0;
    jsize i;
    (void)thiz;

    if (report == NULL) {
        report = new_default(env, CLS_REPORT);
        if (report == NULL)
            return NULL;
    }
    rcls = (*env)->GetObjectClass(env, report);
    fSignal = (*env)->GetFieldID(env, rcls, "iSignal", "I");
    fType = (*env)->GetFieldID(env, rcls, "iType", "I");
    fFile = (*env)->GetFieldID(env, rcls, "file", "L" CLS_DSPFILE ";");
    (*env)->DeleteLocalRef(env, rcls);
    if (fSignal == NULL || fType == NULL || fFile == NULL)
        return NULL;

    if (abyData == NULL)
        return report;
    len = (*env)->GetArrayLength(env, abyData);
    if (iLen > 0 && iLen < len)
        len = iLen;
    if (len <= 0)
        return report;
    in = (jbyte *)malloc((size_t)len);
    if (in == NULL)
        return report;
    (*env)->GetByteArrayRegion(env, abyData, 0, len, in);
    memset(cmd, 0, sizeof cmd);

    for (i = 0; i < len; i++) {
        signed char data = (signed char)in[i];
        switch (state) {
        case 0:
            if ((unsigned char)data == 0x55) {
                state = 1;
                chk_sum = 0;
                pack_len = 0;
            }
            break;
        case 1:
            pack_len = data;
            pack_idx = 0;
            state = 2;
            break;
        case 2:
            chk_sum = (signed char)(chk_sum + data);
            cmd[(unsigned char)pack_idx] = data;
            pack_idx = (signed char)(pack_idx + 1);
            if (pack_idx >= pack_len)
                state = 3;
            break;
        case 3:
            if (chk_sum == data) {
                (*env)->SetIntField(env, report, fSignal, 1);
                switch (cmd[0]) {
                case 1: /* file start */
                    (*env)->SetIntField(env, report, fType, 0);
                    data_len = (((unsigned char)cmd[1]) << 8) | (unsigned char)cmd[2];
                    free(pack_buf);
                    pack_buf = (unsigned char *)calloc((size_t)data_len + 1, 1);
                    if (pack_buf == NULL)
                        goto done;
                    data_idx = 0;
                    break;
                case 2: { /* file data */
                    int idx;
                    (*env)->SetIntField(env, report, fType, 0);
                    if (pack_buf == NULL) {
                        data_len = (((unsigned char)cmd[1]) << 8) | (unsigned char)cmd[2];
                        pack_buf = (unsigned char *)calloc((size_t)data_len + 1, 1);
                        if (pack_buf == NULL)
                            goto done;
                    }
                    for (idx = 1; idx < pack_len; idx++) {
                        if (data_idx <= data_len)
                            pack_buf[data_idx++] = (unsigned char)cmd[idx];
                        else
                            break;
                    }
                    break;
                }
                case 3: /* file end */
                    if (data_idx == data_len) {
                        if (pack_buf == NULL) {
                            data_len = (((unsigned char)cmd[1]) << 8) | (unsigned char)cmd[2];
                            pack_buf = (unsigned char *)calloc((size_t)data_len + 1, 1);
                            if (pack_buf == NULL)
                                goto done;
                        }
                        pack_buf[data_idx] = 0;
                        file = (*env)->GetObjectField(env, report, fFile);
                        if (file == NULL) {
                            file = new_default(env, CLS_DSPFILE);
                            if (file == NULL)
                                goto done;
                            (*env)->SetObjectField(env, report, fFile, file);
                        }
                        fcls = (*env)->GetObjectClass(env, file);
                        fFileLen = (*env)->GetFieldID(env, fcls, "file_len", "I");
                        fFileDat = (*env)->GetFieldID(env, fcls, "file_dat", "[B");
                        (*env)->DeleteLocalRef(env, fcls);
                        if (fFileLen == NULL || fFileDat == NULL)
                            goto done;
                        (*env)->SetIntField(env, file, fFileLen, data_len);
                        if (data_len < DSPFILE_LEN_MAX) {
                            jbyteArray dat = new_byte_array(env, pack_buf, data_len);
                            if (dat == NULL)
                                goto done;
                            (*env)->SetObjectField(env, file, fFileDat, dat);
                            (*env)->DeleteLocalRef(env, dat);
                            (*env)->SetIntField(env, report, fType, 1);
                        } else {
                            (*env)->SetIntField(env, report, fType, 2);
                        }
                        (*env)->DeleteLocalRef(env, file);
                    }
                    break;
                case 4: /* error */
                    (*env)->SetIntField(env, report, fType, 2);
                    break;
                default:
                    break;
                }
            }
            state = 0;
            break;
        }
    }
done:
    free(pack_buf);
    free(in);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return report;
}

/* ------------------------------------------------------------------------- */
/* curves                                                                     */
/* ------------------------------------------------------------------------- */

/* usable point count: n limited by the arrays' lengths */
static jsize dots(JNIEnv *env, jint n, jdoubleArray a, jdoubleArray b)
{
    jsize m, mb;
    if (a == NULL || b == NULL || n <= 0)
        return 0;
    m = (*env)->GetArrayLength(env, a);
    mb = (*env)->GetArrayLength(env, b);
    if (mb < m)
        m = mb;
    return n < m ? n : m;
}

/* Called as GetFreqDots(fs, n, freqs): n points log-spaced from 20 Hz to 20 kHz. */
JNIEXPORT void JNICALL
Java_zalronia_venom_dsp_DSPJni_GetFreqDots(JNIEnv *env, jobject thiz, jdouble fs, jdouble count, jdoubleArray dFreqs)
{
    const double f_lo = 20.0, f_hi = 20000.0;
    jsize n, len, i;
    double *f;
    (void)thiz;
    (void)fs; /* the band shown is fixed at 20 Hz..20 kHz */

    if (dFreqs == NULL || !(count >= 1.0))
        return;
    len = (*env)->GetArrayLength(env, dFreqs);
    n = count > (double)len ? len : (jsize)count;
    if (n <= 0)
        return;
    f = (double *)malloc(sizeof(double) * (size_t)n);
    if (f == NULL)
        return;
    for (i = 0; i < n; i++)
        f[i] = n == 1 ? f_lo : f_lo * pow(f_hi / f_lo, (double)i / (double)(n - 1));
    (*env)->SetDoubleArrayRegion(env, dFreqs, 0, n, f);
    free(f);
}

/* Reverse Bessel polynomial theta_n(s), |theta_n(jw)|^2. */
static double bessel_mag2(const double *a, int n, double w)
{
    double re = 0.0, im = 0.0, wk = 1.0;
    int k;
    for (k = 0; k <= n; k++) {
        switch (k & 3) {
        case 0: re += a[k] * wk; break;
        case 1: im += a[k] * wk; break;
        case 2: re -= a[k] * wk; break;
        default: im -= a[k] * wk; break;
        }
        wk *= w;
    }
    return re * re + im * im;
}

/* Magnitude in dB of the analog low-pass prototype (cutoff 1) at normalized frequency x. */
static double lp_db(int family, int order, double x, const double *bes, double w3)
{
    double db;
    if (x <= 0.0)
        return 0.0;
    switch (family) {
    case 2: /* Linkwitz-Riley: squared Butterworth of half order, |H| = 1/(1+x^N), -6 dB at fc */
        db = -20.0 * log10(1.0 + pow(x, (double)order));
        break;
    case 3: /* Bessel, normalized to -3 dB at fc */
        db = 10.0 * log10(bes[0] * bes[0] / bessel_mag2(bes, order, x * w3));
        break;
    default: /* Butterworth: |H|^2 = 1/(1+x^2N), -3 dB at fc */
        db = -10.0 * log10(1.0 + pow(x, 2.0 * order));
        break;
    }
    if (!(db >= DB_FLOOR)) /* also catches NaN / -inf */
        db = DB_FLOOR;
    return db;
}

/*
 * Called as GenFilter(kind 1=LP/2=HP, fs, fc, slope, family, n, freqs, outDb).
 * slope is the filter order (6 dB/octave per step); family 1 Butterworth, 2 Linkwitz-Riley,
 * 3 Bessel (anything else: Butterworth). Writes (overwrites) n magnitudes in dB.
 * slope <= 0, fc <= 0 or an unknown kind give a flat 0 dB.
 */
JNIEXPORT void JNICALL
Java_zalronia_venom_dsp_DSPJni_GenFilter(JNIEnv *env, jobject thiz, jint kind, jdouble fs, jdouble fc,
                                         jint order, jint family, jint iDotNums, jdoubleArray dFreqs, jdoubleArray dResponse)
{
    double bes[17];
    double w3 = 1.0;
    double *f, *out;
    jsize n, i;
    (void)thiz;
    (void)fs; /* analog magnitude */

    n = dots(env, iDotNums, dFreqs, dResponse);
    if (n <= 0)
        return;
    f = (double *)malloc(sizeof(double) * (size_t)n);
    out = (double *)calloc((size_t)n, sizeof(double));
    if (f == NULL || out == NULL) {
        free(f);
        free(out);
        return;
    }
    (*env)->GetDoubleArrayRegion(env, dFreqs, 0, n, f);

    if (order > 16)
        order = 16;
    if ((kind == 1 || kind == 2) && order >= 1 && fc > 0.0) {
        if (family == 3) {
            /* a_k = (2n-k)! / (2^(n-k) k! (n-k)!) */
            int k;
            double lo = 0.01, hi = 100.0, target;
            for (k = 0; k <= order; k++) {
                double v = 1.0;
                int m;
                for (m = order - k + 1; m <= 2 * order - k; m++) /* (2n-k)! / (n-k)! */
                    v *= m;
                for (m = 2; m <= k; m++)
                    v /= m;
                bes[k] = ldexp(v, -(order - k));
            }
            /* find w3 with |H(j w3)|^2 = 1/2, |H|^2 decreasing in w */
            target = 2.0 * bes[0] * bes[0];
            for (k = 0; k < 200; k++) {
                double mid = sqrt(lo * hi);
                if (bessel_mag2(bes, order, mid) < target)
                    lo = mid;
                else
                    hi = mid;
            }
            w3 = sqrt(lo * hi);
        }
        for (i = 0; i < n; i++) {
            double x;
            if (kind == 1) {
                x = f[i] > 0.0 ? f[i] / fc : 0.0;
                out[i] = lp_db(family, order, x, bes, w3);
            } else {
                /* high-pass: s -> 1/s */
                out[i] = f[i] > 0.0 ? lp_db(family, order, fc / f[i], bes, w3) : DB_FLOOR;
            }
        }
    }
    (*env)->SetDoubleArrayRegion(env, dResponse, 0, n, out);
    free(f);
    free(out);
}

/*
 * Called as GetPeqDots(fs, f0, gainDb, Q, freqs, outDb, n). RBJ "Audio EQ Cookbook" peaking EQ
 * magnitude, evaluated analytically at each frequency (digital at fs; analog prototype
 * when fs is not above 2*f0). Gives gainDb at f0 and 0 dB far from it; gain 0 is flat.
 * Overwrites outDb.
 */
JNIEXPORT void JNICALL
Java_zalronia_venom_dsp_DSPJni_GetPeqDots(JNIEnv *env, jobject thiz, jdouble fs, jdouble f0, jdouble gain,
                                          jdouble Q, jdoubleArray dFreqs, jdoubleArray dResponse, jint iDotNums)
{
    double *f, *out;
    jsize n, i;
    (void)thiz;

    n = dots(env, iDotNums, dFreqs, dResponse);
    if (n <= 0)
        return;
    f = (double *)malloc(sizeof(double) * (size_t)n);
    out = (double *)calloc((size_t)n, sizeof(double));
    if (f == NULL || out == NULL) {
        free(f);
        free(out);
        return;
    }
    (*env)->GetDoubleArrayRegion(env, dFreqs, 0, n, f);

    if (gain != 0.0 && f0 > 0.0 && Q > 0.0 && gain == gain) {
        const double A = pow(10.0, gain / 40.0);
        if (fs > 2.0 * f0) {
            const double w0 = 2.0 * M_PI * f0 / fs;
            const double alpha = sin(w0) / (2.0 * Q);
            const double b0 = 1.0 + alpha * A, b1 = -2.0 * cos(w0), b2 = 1.0 - alpha * A;
            const double a0 = 1.0 + alpha / A, a1 = -2.0 * cos(w0), a2 = 1.0 - alpha / A;
            for (i = 0; i < n; i++) {
                const double w = 2.0 * M_PI * f[i] / fs;
                const double c1 = cos(w), s1 = sin(w), c2 = cos(2.0 * w), s2 = sin(2.0 * w);
                const double nr = b0 + b1 * c1 + b2 * c2, ni = -(b1 * s1 + b2 * s2);
                const double dr = a0 + a1 * c1 + a2 * c2, di = -(a1 * s1 + a2 * s2);
                const double num = nr * nr + ni * ni, den = dr * dr + di * di;
                out[i] = (num > 0.0 && den > 0.0) ? 10.0 * log10(num / den) : 0.0;
            }
        } else {
            /* analog prototype H(s) = (s^2 + s A/Q + 1) / (s^2 + s/(A Q) + 1) */
            for (i = 0; i < n; i++) {
                const double x = f[i] / f0;
                const double re = 1.0 - x * x;
                const double nim = x * A / Q, dim = x / (A * Q);
                out[i] = 10.0 * log10((re * re + nim * nim) / (re * re + dim * dim));
            }
        }
    }
    (*env)->SetDoubleArrayRegion(env, dResponse, 0, n, out);
    free(f);
    free(out);
}
