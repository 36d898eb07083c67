/*
 * Empty Hasher base; ByteBufferHasher extends it and inherits no behavior.
 */
package app.hash;

abstract class AbstractHasher implements Hasher
{

}
