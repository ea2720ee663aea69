/* Stand-in part: see the .h beside this file. */
#include "va.h"
