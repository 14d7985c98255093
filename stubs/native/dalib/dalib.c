/* Stands in for libdalib.so, the JNI library of com.search.queryparser.init.DAUtil: each native
 * method is handed to the static method of the same name and arguments in
 * com.search.dalibstub.DaLib (stubs/java), which does the language work with HanLP / pinyin4j. */
#include <jni.h>

#define BRIDGE "com/search/dalibstub/DaLib"
#define FN(name) Java_com_search_queryparser_init_DAUtil_##name
#define NDC "Lcom/search/dalib/NativeDictConfig;"
#define STR "Ljava/lang/String;"
#define TERMS "[Lcom/search/queryparser/queryanalyzer/AnalyzedTerm;"

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, BRIDGE);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define CALL_OBJ(name, sig, ...) \
    jclass c; jmethodID m = method(env, &c, name, sig); \
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, __VA_ARGS__)
#define CALL_VOID(name, sig, ...) \
    jclass c; jmethodID m = method(env, &c, name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

JNIEXPORT jboolean JNICALL FN(InitLibJni)(JNIEnv *env, jobject self, jstring resDir) {
    jclass c; jmethodID m = method(env, &c, "InitLibJni", "(" STR ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, resDir);
}

JNIEXPORT void JNICALL FN(setDalibLoggable)(JNIEnv *env, jobject self, jboolean withLog) {
    CALL_VOID("setDalibLoggable", "(Z)V", withLog);
}

JNIEXPORT void JNICALL FN(setDictConfigs)(JNIEnv *env, jobject self, jstring name, jobjectArray configs) {
    CALL_VOID("setDictConfigs", "(" STR "[" NDC ")V", name, configs);
}

JNIEXPORT jobjectArray JNICALL FN(buildJiebaCache)(JNIEnv *env, jobject self, jobjectArray names,
        jobjectArray configs, jstring filePath) {
    CALL_OBJ("buildJiebaCache", "([" STR "[[" NDC STR ")[" STR, names, configs, filePath);
}

JNIEXPORT jobjectArray JNICALL FN(updateDictInstantly)(JNIEnv *env, jobject self, jobjectArray names,
        jobjectArray configs, jstring filePath) {
    CALL_OBJ("updateDictInstantly", "([" STR "[[" NDC STR ")[" STR, names, configs, filePath);
}

JNIEXPORT void JNICALL FN(clearCustomDictsInRam)(JNIEnv *env, jobject self, jstring filePath, jobjectArray dictNames) {
    CALL_VOID("clearCustomDictsInRam", "(" STR "[" STR ")V", filePath, dictNames);
}

JNIEXPORT jobjectArray JNICALL FN(wordCut)(JNIEnv *env, jobject self, jstring str, jboolean hmm, jint mode) {
    CALL_OBJ("wordCut", "(" STR "ZI)[Lcom/search/dalib/SimpleTerm;", str, hmm, mode);
}

JNIEXPORT jobjectArray JNICALL FN(simpleAnalyze)(JNIEnv *env, jobject self, jstring sentence, jstring dictPath,
        jstring pkg) {
    CALL_OBJ("simpleAnalyze", "(" STR STR STR ")" TERMS, sentence, dictPath, pkg);
}

JNIEXPORT jobjectArray JNICALL FN(simpleKeywordsExtract)(JNIEnv *env, jobject self, jstring sentence,
        jstring dictPath, jint hit) {
    CALL_OBJ("simpleKeywordsExtract", "(" STR STR "I)" TERMS, sentence, dictPath, hit);
}

JNIEXPORT jobject JNICALL FN(analyze)(JNIEnv *env, jobject self, jstring sentence, jstring command) {
    CALL_OBJ("analyze", "(" STR STR ")Lcom/search/dalib/NlpResponse;", sentence, command);
}

JNIEXPORT jstring JNICALL FN(traditionCHNToSimplifiedCHN)(JNIEnv *env, jobject self, jstring s) {
    CALL_OBJ("traditionCHNToSimplifiedCHN", "(" STR ")" STR, s);
}

JNIEXPORT jstring JNICALL FN(normalize)(JNIEnv *env, jobject self, jstring s, jint wordType) {
    CALL_OBJ("normalize", "(" STR "I)" STR, s, wordType);
}

JNIEXPORT jobject JNICALL FN(StrToPinYin)(JNIEnv *env, jobject self, jstring s) {
    CALL_OBJ("StrToPinYin", "(" STR ")Ljava/util/ArrayList;", s);
}

JNIEXPORT jobject JNICALL FN(convertToPinyinForCharacter)(JNIEnv *env, jobject self, jstring s) {
    CALL_OBJ("convertToPinyinForCharacter", "(" STR ")Ljava/util/ArrayList;", s);
}
