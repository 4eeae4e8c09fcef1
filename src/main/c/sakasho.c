/*
 * The native library "sakasho": the NG-word validator behind the native methods of
 * jp.obtarel.sakasho.core.shimeharitsuru.SakashoNgWords.
 *
 * It keeps the NG words and NG tokens it is set up with. A text is refused when it contains an
 * NG word, or when one of its tokens is an NG token. Texts, words and tokens are compared as the
 * bytes of the (modified) UTF-8 that GetStringUTFChars gives.
 *
 * Tokens are split plainly, at ASCII white space, ASCII punctuation and common Japanese
 * punctuation. A dictionary-driven tokenizer would outgrow its callers, so the system dictionary
 * folder and the user dictionary file are taken as given (SakashoNgWords checks them) and not
 * read.
 *
 * A validation before set-up throws java.lang.Exception with the message
 * "VALIDATOR_NOT_INITIALIZED", the code of ErrorCode.VALIDATOR_NOT_INITIALIZED, which
 * SakashoNgWords compares. SakashoNgWords makes every call under its class lock.
 */
#include <ctype.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>

struct list {
    char **items;
    jsize count;
};

static int initialized;
static struct list ng_words;
static struct list ng_tokens;

static void drop(struct list *list) {
    for (jsize i = 0; i < list->count; i++) {
        free(list->items[i]);
    }
    free(list->items);
    list->items = NULL;
    list->count = 0;
}

/* Copies the strings of a String[]; 0 when memory runs out. */
static int keep(JNIEnv *env, jobjectArray array, struct list *list) {
    jsize count = (*env)->GetArrayLength(env, array);
    list->items = calloc(count ? count : 1, sizeof(char *));
    if (list->items == NULL) {
        return 0;
    }
    for (jsize i = 0; i < count; i++) {
        jstring string = (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        if (chars == NULL) {
            return 0;
        }
        list->items[i] = strdup(chars);
        list->count = i + 1;
        (*env)->ReleaseStringUTFChars(env, string, chars);
        (*env)->DeleteLocalRef(env, string);
        if (list->items[i] == NULL) {
            return 0;
        }
    }
    return 1;
}

/* The length in bytes of the separator that starts at p, 0 where none starts. */
static int separator(const unsigned char *p) {
    if (*p < 0x80) {
        return isspace(*p) || ispunct(*p);
    }
    if ((p[0] & 0xF0) == 0xE0 && p[1] != 0 && p[2] != 0) {
        unsigned c = (p[0] & 0x0Fu) << 12 | (p[1] & 0x3Fu) << 6 | (p[2] & 0x3Fu);
        if ((c >= 0x2010 && c <= 0x2027)        /* dashes, quotes, leaders, ellipsis */
                || (c >= 0x3000 && c <= 0x3003) /* ideographic space, 、 。 〃 */
                || (c >= 0x3008 && c <= 0x3011) /* 〈 〉 《 》 「 」 『 』 【 】 */
                || (c >= 0x3014 && c <= 0x301F) /* 〔 〕 … 〜 〝 〟 */
                || c == 0x30FB                  /* ・ */
                || (c >= 0xFF01 && c <= 0xFF0F) /* full-width ！ to ／ */
                || (c >= 0xFF1A && c <= 0xFF20) /* ： to ＠ */
                || (c >= 0xFF3B && c <= 0xFF40) /* ［ to ｀ */
                || (c >= 0xFF5B && c <= 0xFF65)) { /* ｛ to ･ */
            return 3;
        }
    }
    return 0;
}

static int is_ng_token(const unsigned char *start, size_t length) {
    for (jsize i = 0; i < ng_tokens.count; i++) {
        if (strlen(ng_tokens.items[i]) == length && memcmp(ng_tokens.items[i], start, length) == 0) {
            return 1;
        }
    }
    return 0;
}

static int accepts(const char *text) {
    for (jsize i = 0; i < ng_words.count; i++) {
        if (ng_words.items[i][0] != 0 && strstr(text, ng_words.items[i]) != NULL) {
            return 0;
        }
    }
    const unsigned char *p = (const unsigned char *) text;
    while (*p != 0) {
        int skip;
        while ((skip = separator(p)) != 0) {
            p += skip;
        }
        const unsigned char *start = p;
        while (*p != 0 && separator(p) == 0) {
            p++;
        }
        if (p > start && is_ng_token(start, (size_t) (p - start))) {
            return 0;
        }
    }
    return 1;
}

static void finish(void) {
    drop(&ng_words);
    drop(&ng_tokens);
    initialized = 0;
}

static void throw_exception(JNIEnv *env, const char *message) {
    (*env)->ExceptionClear(env);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_initializeValidator(
        JNIEnv *env, jclass type, jstring systemDicPath, jstring userDicPath, jobjectArray ngWords,
        jobjectArray ngTokens) {
    finish();
    if (!keep(env, ngWords, &ng_words) || !keep(env, ngTokens, &ng_tokens)) {
        finish();
        throw_exception(env, "Out of memory");
        return;
    }
    initialized = 1;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_validateWithValidator(
        JNIEnv *env, jclass type, jstring text) {
    if (!initialized) {
        throw_exception(env, "VALIDATOR_NOT_INITIALIZED");
        return JNI_FALSE;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) {
        throw_exception(env, "Out of memory");
        return JNI_FALSE;
    }
    int accepted = accepts(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return accepted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_isInitialized(
        JNIEnv *env, jclass type) {
    return initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_finishValidator(
        JNIEnv *env, jclass type) {
    finish();
}
