/* Stand-in for the app's libwai_kai_t_md: MyKSImage loads it before native-lib; nothing is called in it. */
