/* libGIFDecoder: com.application.common.GIFDecoder */
#define CLASS(f) Java_com_application_common_GIFDecoder_##f
#define READ gif_read
#include "decoder.h"
