/* Stand-in for the app's libwai_kai_t: MyKSImage loads it before native-lib; nothing is called in it. */
