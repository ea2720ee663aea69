/* Stand-in part: see the .h beside this file. */
#include "nx.h"
