/*
 * Stand-in for the native call core, libowned_rtc_jni, behind com.weldelio.NativeBridge.
 * In the product that core owns the WebRTC connection and its signalling; it is not rebuilt here.
 * This plain replacement has no network and no codec: its "server" lives in the process, and every
 * handle that connects to the same address joins the same room, so two Rooms in one process call
 * each other. Frames are 960 samples: 20 ms of 48 kHz mono. Built by the pom with gcc and cJSON.
 */
#include <errno.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <cjson/cJSON.h>

#define FRAME 960
#define QUEUE 50 /* each receiver keeps at most one second from each sender */

typedef struct Event { struct Event *next; char *json; } Event;
typedef struct Inbox { struct Inbox *next; jlong from; int head, count; jshort frames[QUEUE][FRAME]; } Inbox;
typedef struct {
    jlong handle;
    int connected, closed, muted, levelControl, rootCertificates;
    long maxBitrate, framesSent, framesReceived, reconnects;
    char *identity, *url, *transport, *noiseSuppression;
    Event *first, *last;
    Inbox *inboxes;
    pthread_cond_t wake;
} Participant;

/* One lock guards everything. Participants are never freed, since Room may still be inside a call
 * on a handle when it closes it; handle h is table[h - 1]. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Participant **table;
static jlong handles;

static Participant *find(jlong h) { return h > 0 && h <= handles && !table[h - 1]->closed ? table[h - 1] : NULL; }
static Participant *live(jlong h) { Participant *p = find(h); return p && p->connected ? p : NULL; }
static int peers(const Participant *p, const Participant *o) { return o != p && o->connected && !strcmp(o->url, p->url); }

static cJSON *event(const char *type) {
    cJSON *e = cJSON_CreateObject();
    cJSON_AddStringToObject(e, "type", type);
    return e;
}
static cJSON *about(const char *type, const Participant *p) {
    cJSON *e = event(type);
    cJSON_AddStringToObject(e, "identity", p->identity);
    return e;
}
static cJSON *state(const char *s) {
    cJSON *e = event("connectionStateChanged");
    cJSON_AddStringToObject(e, "state", s);
    return e;
}
static void emit(Participant *p, cJSON *json) {
    Event *e = calloc(1, sizeof *e);
    e->json = cJSON_PrintUnformatted(json);
    cJSON_Delete(json);
    if (p->last) p->last->next = e; else p->first = e;
    p->last = e;
    pthread_cond_broadcast(&p->wake);
}

static Inbox *inbox(Participant *p, jlong from) {
    Inbox *i = p->inboxes;
    while (i && i->from != from) i = i->next;
    if (!i) {
        i = calloc(1, sizeof *i);
        i->from = from;
        i->next = p->inboxes;
        p->inboxes = i;
    }
    return i;
}
static void drop_inbox(Participant *p, jlong from) {
    for (Inbox **i = &p->inboxes; *i; i = &(*i)->next)
        if ((*i)->from == from) { Inbox *gone = *i; *i = gone->next; free(gone); return; }
}

static void leave(Participant *p) {
    p->connected = 0;
    for (jlong i = 0; i < handles; i++)
        if (peers(p, table[i])) { emit(table[i], about("participant_left", p)); drop_inbox(table[i], p->handle); }
    while (p->inboxes) drop_inbox(p, p->inboxes->from);
}

static const char *schemes[] = {"ws://", "wss://", "http://", "https://"};
static int usable(const char *url) {
    for (int s = 0; s < 4; s++)
        if (!strncmp(url, schemes[s], strlen(schemes[s]))) {
            const char *host = url + strlen(schemes[s]), *end = host + strcspn(host, "/?#");
            for (const char *c = host; c < end; c++) if (*c == '@') host = c + 1;
            return host < end && *host != ':';
        }
    return 0;
}
static int secure(const char *url) { return !strncmp(url, "wss://", 6) || !strncmp(url, "https://", 8); }
static char *copy(char *old, const char *text) { free(old); return strdup(text); }
static const char *text(const cJSON *object, const char *key, const char *fallback) {
    const cJSON *value = cJSON_GetObjectItemCaseSensitive(object, key);
    return cJSON_IsString(value) ? value->valuestring : fallback;
}
static int peak(const jshort *pcm) {
    int top = 0;
    for (int i = 0; i < FRAME; i++) if (abs(pcm[i]) > top) top = abs(pcm[i]);
    return top;
}

static jstring reply(JNIEnv *env, cJSON *object) {
    char *json = cJSON_PrintUnformatted(object);
    jstring result = (*env)->NewStringUTF(env, json);
    cJSON_free(json);
    cJSON_Delete(object);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_weldelio_NativeBridge_create(JNIEnv *env, jclass cls) {
    Participant *p = calloc(1, sizeof *p);
    pthread_cond_init(&p->wake, NULL);
    pthread_mutex_lock(&lock);
    if (handles % 64 == 0) table = realloc(table, (handles + 64) * sizeof *table);
    table[handles++] = p;
    p->handle = handles;
    pthread_mutex_unlock(&lock);
    return p->handle;
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_connect(JNIEnv *env, jclass cls, jlong h, jstring jurl, jstring jtoken, jstring joptions) {
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *token = (*env)->GetStringUTFChars(env, jtoken, NULL);
    const char *json = (*env)->GetStringUTFChars(env, joptions, NULL);
    cJSON *options = cJSON_Parse(json), *fallback;
    const cJSON *processing = cJSON_GetObjectItemCaseSensitive(options, "audioProcessing");
    const char *address = usable(url) ? url : NULL, *error = NULL;
    cJSON_ArrayForEach(fallback, cJSON_GetObjectItemCaseSensitive(options, "fallbackUrls"))
        if (!address && cJSON_IsString(fallback) && usable(fallback->valuestring)) address = fallback->valuestring;
    int certificates = 0;
    for (const char *pem = text(options, "rootCAPem", ""); (pem = strstr(pem, "-----BEGIN CERTIFICATE-----")); pem++) certificates++;

    pthread_mutex_lock(&lock);
    Participant *p = find(h);
    if (!p) error = "Unknown native room";
    else if (p->connected) error = "Already connected";
    else if (!address) error = "No usable signaling URL";
    else if (!*token) error = "Empty token";
    else if (secure(address) && !certificates) error = "No root certificate for a secure signaling URL";
    else {
        p->url = copy(p->url, address);
        p->identity = copy(p->identity, token);
        p->transport = copy(p->transport, text(options, "transport", "auto"));
        p->noiseSuppression = copy(p->noiseSuppression, text(processing, "noiseSuppression", "off"));
        p->levelControl = cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(processing, "levelControl"));
        const cJSON *bitrate = cJSON_GetObjectItemCaseSensitive(options, "maxBitrate");
        p->maxBitrate = cJSON_IsNumber(bitrate) ? bitrate->valueint : 0;
        p->rootCertificates = certificates;
        for (jlong i = 0; i < handles; i++) {
            Participant *o = table[i];
            if (peers(p, o) && !strcmp(o->identity, p->identity)) {
                cJSON *e = event("error");
                cJSON_AddStringToObject(e, "error", "Another connection joined with this identity");
                emit(o, e);
                emit(o, state("disconnected"));
                leave(o);
            }
        }
        p->connected = 1;
        for (jlong i = 0; i < handles; i++)
            if (peers(p, table[i])) { emit(p, about("participant_joined", table[i])); emit(table[i], about("participant_joined", p)); }
        cJSON *quality = event("quality");
        cJSON_AddNumberToObject(quality, "bitrate", p->maxBitrate);
        emit(p, quality);
    }
    pthread_mutex_unlock(&lock);
    cJSON_Delete(options);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    (*env)->ReleaseStringUTFChars(env, jtoken, token);
    (*env)->ReleaseStringUTFChars(env, joptions, json);
    return error ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT jint JNICALL Java_com_weldelio_NativeBridge_write(JNIEnv *env, jclass cls, jlong h, jshortArray pcm) {
    if ((*env)->GetArrayLength(env, pcm) != FRAME) return -1;
    jshort frame[FRAME];
    (*env)->GetShortArrayRegion(env, pcm, 0, FRAME, frame);
    pthread_mutex_lock(&lock);
    Participant *p = live(h);
    if (p) {
        int gate = !strcmp(p->noiseSuppression, "balanced") ? 328 : !strcmp(p->noiseSuppression, "strong") ? 983 : 0;
        if (peak(frame) < gate) memset(frame, 0, sizeof frame);
        int top = peak(frame);
        if (p->levelControl && top > 0 && top < 8192) {
            double gain = fmin(8192.0 / top, 8.0);
            for (int i = 0; i < FRAME; i++) frame[i] = (jshort) lround(frame[i] * gain);
        }
        p->framesSent++;
        for (jlong i = 0; i < handles && !p->muted; i++)
            if (peers(p, table[i])) {
                Inbox *in = inbox(table[i], h);
                if (in->count == QUEUE) { in->head = (in->head + 1) % QUEUE; in->count--; }
                memcpy(in->frames[(in->head + in->count++) % QUEUE], frame, sizeof frame);
            }
    }
    pthread_mutex_unlock(&lock);
    return p ? FRAME : -1;
}

JNIEXPORT jint JNICALL Java_com_weldelio_NativeBridge_read(JNIEnv *env, jclass cls, jlong h, jshortArray pcm) {
    if ((*env)->GetArrayLength(env, pcm) != FRAME) return -1;
    int mix[FRAME] = {0};
    pthread_mutex_lock(&lock);
    Participant *p = live(h);
    for (Inbox *in = p ? p->inboxes : NULL; in; in = in->next)
        if (in->count) {
            for (int i = 0; i < FRAME; i++) mix[i] += in->frames[in->head][i];
            in->head = (in->head + 1) % QUEUE;
            in->count--;
            p->framesReceived++;
        }
    pthread_mutex_unlock(&lock);
    if (!p) return -1;
    jshort frame[FRAME];
    for (int i = 0; i < FRAME; i++) frame[i] = (jshort) (mix[i] > 32767 ? 32767 : mix[i] < -32768 ? -32768 : mix[i]);
    (*env)->SetShortArrayRegion(env, pcm, 0, FRAME, frame);
    return FRAME;
}

JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_mute(JNIEnv *env, jclass cls, jlong h, jboolean muted) {
    pthread_mutex_lock(&lock);
    Participant *p = find(h);
    if (p && p->muted != (muted != 0)) {
        p->muted = muted != 0;
        for (jlong i = 0; i < handles && p->connected; i++)
            if (peers(p, table[i])) {
                cJSON *e = about("muted", p);
                cJSON_AddBoolToObject(e, "muted", p->muted);
                emit(table[i], e);
            }
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_reconnect(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    Participant *p = live(h);
    if (p) {
        p->reconnects++;
        emit(p, state("reconnecting"));
        emit(p, state("connected"));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_poll(JNIEnv *env, jclass cls, jlong h) {
    struct timespec deadline;
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_nsec += 100000000L;
    if (deadline.tv_nsec >= 1000000000L) { deadline.tv_sec++; deadline.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&lock);
    Participant *p = find(h);
    while (p && !p->closed && !p->first && pthread_cond_timedwait(&p->wake, &lock, &deadline) != ETIMEDOUT) {}
    Event *e = p && !p->closed ? p->first : NULL;
    if (e && !(p->first = e->next)) p->last = NULL;
    pthread_mutex_unlock(&lock);
    if (!e) return NULL;
    jstring json = (*env)->NewStringUTF(env, e->json);
    free(e->json);
    free(e);
    return json;
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_stats(JNIEnv *env, jclass cls, jlong h) {
    cJSON *s = cJSON_CreateObject();
    pthread_mutex_lock(&lock);
    Participant *p = find(h);
    cJSON_AddStringToObject(s, "state", p && p->connected ? "connected" : "disconnected");
    if (p && p->identity) {
        int others = 0;
        for (jlong i = 0; i < handles; i++) others += p->connected && peers(p, table[i]);
        cJSON_AddStringToObject(s, "identity", p->identity);
        cJSON_AddStringToObject(s, "url", p->url);
        cJSON_AddNumberToObject(s, "participants", others);
        cJSON_AddBoolToObject(s, "muted", p->muted);
        cJSON_AddNumberToObject(s, "framesSent", p->framesSent);
        cJSON_AddNumberToObject(s, "framesReceived", p->framesReceived);
        cJSON_AddNumberToObject(s, "reconnects", p->reconnects);
        cJSON_AddNumberToObject(s, "maxBitrate", p->maxBitrate);
        cJSON_AddStringToObject(s, "transport", p->transport);
        cJSON_AddStringToObject(s, "noiseSuppression", p->noiseSuppression);
        cJSON_AddBoolToObject(s, "levelControl", p->levelControl);
        cJSON_AddNumberToObject(s, "rootCertificates", p->rootCertificates);
    }
    pthread_mutex_unlock(&lock);
    return reply(env, s);
}

JNIEXPORT jstring JNICALL Java_com_weldelio_NativeBridge_diagnostics(JNIEnv *env, jclass cls) {
    int rooms = 0, participants = 0;
    pthread_mutex_lock(&lock);
    for (jlong i = 0; i < handles; i++) {
        if (!table[i]->connected) continue;
        participants++;
        int first = 1;
        for (jlong j = 0; j < i && first; j++) first = !peers(table[i], table[j]);
        rooms += first;
    }
    pthread_mutex_unlock(&lock);
    cJSON *d = cJSON_CreateObject();
    cJSON_AddStringToObject(d, "core", "stand-in");
    cJSON_AddNumberToObject(d, "rooms", rooms);
    cJSON_AddNumberToObject(d, "participants", participants);
    return reply(env, d);
}

JNIEXPORT void JNICALL Java_com_weldelio_NativeBridge_close(JNIEnv *env, jclass cls, jlong h) {
    pthread_mutex_lock(&lock);
    Participant *p = find(h);
    if (p) {
        if (p->connected) leave(p);
        p->closed = 1;
        while (p->first) { Event *e = p->first; p->first = e->next; free(e->json); free(e); }
        p->last = NULL;
        pthread_cond_broadcast(&p->wake);
    }
    pthread_mutex_unlock(&lock);
}
