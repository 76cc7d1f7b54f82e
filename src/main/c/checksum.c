/*
 * The "checksum" library behind BaseApi's native methods. The work is done through Java:
 * java.util.TreeMap sorts the params, java.security.MessageDigest gives the MD5, and the
 * PackageManager gives the signing certificate.
 */
#include <jni.h>
#include <stdio.h>

/* Lowercase hex MD5 of the UTF-8 bytes of text, or NULL with a Java exception pending. */
static jstring md5_hex(JNIEnv *env, jstring text)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes",
            "(Ljava/lang/String;)[B");
    jobject bytes = (*env)->CallObjectMethod(env, text, get_bytes,
            (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env))
        return NULL;

    jclass md_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID get_instance = (*env)->GetStaticMethodID(env, md_class, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jobject md = (*env)->CallStaticObjectMethod(env, md_class, get_instance,
            (*env)->NewStringUTF(env, "MD5"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    jmethodID digest = (*env)->GetMethodID(env, md_class, "digest", "([B)[B");
    jbyteArray sum = (*env)->CallObjectMethod(env, md, digest, bytes);

    jbyte d[16];
    char hex[33];
    int i;
    (*env)->GetByteArrayRegion(env, sum, 0, 16, d);
    for (i = 0; i < 16; i++)
        sprintf(hex + 2 * i, "%02x", (unsigned char) d[i]);
    return (*env)->NewStringUTF(env, hex);
}

/*
 * The request signature: params sorted by key, written key=value (a null value as "") and
 * joined with '&', then md5_hex. Only type 0 exists.
 */
JNIEXPORT jstring JNICALL
Java_com_brivazo_sparrow_api_base_BaseApi_checksum(JNIEnv *env, jobject thiz, jint type,
        jobject map)
{
    jclass tree_class = (*env)->FindClass(env, "java/util/TreeMap");
    jobject sorted = (*env)->NewObject(env, tree_class,
            (*env)->GetMethodID(env, tree_class, "<init>", "(Ljava/util/Map;)V"), map);
    if ((*env)->ExceptionCheck(env))
        return NULL;

    jclass map_class = (*env)->FindClass(env, "java/util/Map");
    jclass set_class = (*env)->FindClass(env, "java/util/Set");
    jclass it_class = (*env)->FindClass(env, "java/util/Iterator");
    jclass entry_class = (*env)->FindClass(env, "java/util/Map$Entry");
    jclass sb_class = (*env)->FindClass(env, "java/lang/StringBuilder");
    jmethodID has_next = (*env)->GetMethodID(env, it_class, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, it_class, "next", "()Ljava/lang/Object;");
    jmethodID get_key = (*env)->GetMethodID(env, entry_class, "getKey", "()Ljava/lang/Object;");
    jmethodID get_value = (*env)->GetMethodID(env, entry_class, "getValue",
            "()Ljava/lang/Object;");
    jmethodID append = (*env)->GetMethodID(env, sb_class, "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    jmethodID length = (*env)->GetMethodID(env, sb_class, "length", "()I");
    jmethodID to_string = (*env)->GetMethodID(env, sb_class, "toString", "()Ljava/lang/String;");

    jobject entries = (*env)->CallObjectMethod(env, sorted,
            (*env)->GetMethodID(env, map_class, "entrySet", "()Ljava/util/Set;"));
    jobject it = (*env)->CallObjectMethod(env, entries,
            (*env)->GetMethodID(env, set_class, "iterator", "()Ljava/util/Iterator;"));
    jobject sb = (*env)->NewObject(env, sb_class,
            (*env)->GetMethodID(env, sb_class, "<init>", "()V"));
    jstring amp = (*env)->NewStringUTF(env, "&");
    jstring eq = (*env)->NewStringUTF(env, "=");

    while ((*env)->CallBooleanMethod(env, it, has_next)) {
        jobject entry = (*env)->CallObjectMethod(env, it, next);
        jobject key = (*env)->CallObjectMethod(env, entry, get_key);
        jobject value = (*env)->CallObjectMethod(env, entry, get_value);
        if ((*env)->CallIntMethod(env, sb, length) > 0)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, amp));
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, key));
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, eq));
        if (value != NULL)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, value));
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, entry);
    }
    return md5_hex(env, (*env)->CallObjectMethod(env, sb, to_string));
}

/*
 * md5_hex of the app's first signing certificate (Signature.toCharsString()) followed by msg.
 * Throws IllegalStateException when the package has no signature.
 */
JNIEXPORT jstring JNICALL
Java_com_brivazo_sparrow_api_base_BaseApi_apkSignature(JNIEnv *env, jobject thiz, jobject ctx,
        jstring msg)
{
    jclass ctx_class = (*env)->GetObjectClass(env, ctx);
    jobject pm = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, ctx_class,
            "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, ctx_class,
            "getPackageName", "()Ljava/lang/String;"));
    /* 64 is PackageManager.GET_SIGNATURES. */
    jobject info = (*env)->CallObjectMethod(env, pm, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, pm), "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, 64);
    if ((*env)->ExceptionCheck(env))
        return NULL;

    jobjectArray signatures = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;"));
    if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "no signature");
        return NULL;
    }
    jobject first = (*env)->GetObjectArrayElement(env, signatures, 0);
    jstring chars = (*env)->CallObjectMethod(env, first, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, first), "toCharsString", "()Ljava/lang/String;"));

    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jstring text = (*env)->CallObjectMethod(env, chars, (*env)->GetMethodID(env, string_class,
            "concat", "(Ljava/lang/String;)Ljava/lang/String;"), msg);
    return md5_hex(env, text);
}
