/* libAPNGDecoder: com.application.common.APNGDecoder (animated or plain PNG) */
#define CLASS(f) Java_com_application_common_APNGDecoder_##f
#define READ apng_read
#include "decoder.h"
