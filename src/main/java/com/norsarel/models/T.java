/*
 * Provides a fixed list of nine absolute image addresses through one static field, with no
 * instances or methods, for code that needs ready-made picture links.
 */
package com.norsarel.models;

public class T {

	/**
	 * The final modifier only stops the field from being reassigned. Any caller can still replace
	 * an entry, and that change is then seen by all readers; valid indexes run from 0 to 8.
	 */
	public static final String[] imageUrls = { 
		"http://h.hiphotos.baidu.com/album/w%3D2048/sign=ed3b5831738b4710ce2ffaccf7f6c2fd/c995d143ad4bd113246a17225bafa40f4bfb057e.jpg",
		"http://b.hiphotos.baidu.com/album/w%3D2048/sign=fce71d9db3b7d0a27bc9039dffd77709/8d5494eef01f3a297c26a4e19825bc315c607c36.jpg",
		"http://g.hiphotos.baidu.com/album/w%3D2048/sign=b284663f3b292df597c3ab1588095d60/a686c9177f3e6709ef57e6ef3ac79f3df8dc554e.jpg",
		"http://f.hiphotos.baidu.com/album/w%3D2048/sign=6a833764ac345982c58ae29238cc30ad/f2deb48f8c5494ee0d41ac092cf5e0fe99257ebb.jpg",
		"http://a.hiphotos.baidu.com/album/w%3D2048/sign=e3b189ccaa64034f0fcdc5069bfb7831/060828381f30e92410d3db204d086e061d95f7a8.jpg",
		"http://c.hiphotos.baidu.com/album/w%3D2048/sign=9e5d13a0810a19d8cb03830507c2838b/d53f8794a4c27d1e80f971d51ad5ad6edcc438c7.jpg",
		"http://e.hiphotos.baidu.com/album/w%3D2048/sign=9e5f3fded53f8794d3ff4f2ee6230ff4/faedab64034f78f0fb2c469578310a55b3191cb4.jpg",
		"http://h.hiphotos.baidu.com/album/w%3D2048/sign=ba2b9dec7a899e51788e3d14769fd833/3812b31bb051f81909c94d5bdbb44aed2e73e737.jpg",
		"http://b.hiphotos.baidu.com/album/w%3D2048/sign=1a1ada70fd039245a1b5e60fb3aca6c2/5bafa40f4bfbfbed72b01ac279f0f736aec31fa5.jpg",
		};
}
