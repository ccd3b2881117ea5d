/*
 * Empty package-private class with only a no-argument constructor, used as the type of an encoder
 * field.
 */
package com.melrora.video.codec;

final class CodecPlaceholder{	
	
	CodecPlaceholder()
	{
	}
	
}
