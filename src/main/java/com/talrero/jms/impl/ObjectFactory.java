package com.talrero.jms.impl;

import com.talrero.jms.log.Log;
import com.talrero.jms.resources.JMSResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Object Factory used for looking up JMS Administered objects.
 *
 * <P>
 * This class is used to build Destination and ConnectionFactory objects when
 * a lookup to JNDI takes place.
 */
public class ObjectFactory implements javax.naming.spi.ObjectFactory {

	/**
	 * Attempts to reconstruct an object out of the passed-in reference that
	 * contains an address of RefAddr. Returns null if the reference cannot be
	 * handled.
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws Exception {
		try {
			if (Log.isLoggable(Log.Level.DEBUG))
				Log.debug("ObjectFactory.getObjectInstance(" + name + ")");
			// An obj that is not a Reference throws ClassCastException, which is caught below, so
			// the method returns null.
			final Reference ref = (Reference) obj;

			// Only a reference whose first address is a StringRefAddr is read as a property
			// string. If none of the known class-name keys match, the binary lookup is tried next.
			if ((ref.get(0) instanceof StringRefAddr)) {
				Object adminObject;
				if ((adminObject = handleStringRef(ref)) != null)
					return adminObject;
			}

			return handleBinaryRef(ref);

		} catch (final ClassCastException ccex) {
			Log.debug("ObjectFactory.getObjectInstance() caught " + ccex);
		} catch (final NullPointerException npex) {
			Log.debug("ObjectFactory.getObjectInstance() caught " + npex);
		} catch (final IOException ioex) {
			Log.debug("ObjectFactory.getObjectInstance() caught " + ioex);
		} catch (final Exception exc) {

		}

		// Null tells the JNDI naming layer that this factory could not build an object from the
		// reference.
		return null;
	}

	/**
	 * Look for Admin Objects that are stored as binary data.
	 */
	private Object handleBinaryRef(Reference ref) throws IOException {
		// The address type is the implementation class name, as getReference writes it. Keys are
		// tried in this fixed order, and the first match wins.
		BinaryRefAddr bRef = (BinaryRefAddr) ref
				.get(WmXATopicConnectionFactoryImpl.class.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmTopicConnectionFactoryImpl.class
				.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmXAQueueConnectionFactoryImpl.class
				.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmQueueConnectionFactoryImpl.class
				.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmXAConnectionFactoryImpl.class
				.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmConnectionFactoryImpl.class.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmTopicImpl.class.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		bRef = (BinaryRefAddr) ref.get(WmQueueImpl.class.getName());
		if (bRef != null) {
			return deserializeObject((byte[]) bRef.getContent());
		}

		return null;
	}

	private Object handleStringRef(Reference ref) {
		StringRefAddr sRef = (StringRefAddr) ref.get(0);
		sRef = (StringRefAddr) ref.get(WmXATopicConnectionFactoryImpl.class
				.getName());
		if (sRef != null) {
			// All six connection factory keys go through the same parser. The subtype returned is
			// decided by fromPropertyString, not by the key.
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmTopicConnectionFactoryImpl.class
				.getName());
		if (sRef != null) {
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmXAQueueConnectionFactoryImpl.class
				.getName());
		if (sRef != null) {
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmQueueConnectionFactoryImpl.class
				.getName());
		if (sRef != null) {
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref
				.get(WmXAConnectionFactoryImpl.class.getName());
		if (sRef != null) {
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmConnectionFactoryImpl.class.getName());
		if (sRef != null) {
			return WmConnectionFactoryImpl
					.fromPropertyString((String) sRef.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmTopicImpl.class.getName());
		if (sRef != null) {
			return WmDestinationImpl.fromPropertyString((String) sRef
					.getContent());
		}

		sRef = (StringRefAddr) ref.get(WmQueueImpl.class.getName());
		if (sRef != null) {
			return WmDestinationImpl.fromPropertyString((String) sRef
					.getContent());
		}
		return null;
	}

	/**
	 * Gets a reference to the object that can later be serialized to a string
	 * that can be stored in a directory service.
	 * 
	 * @param obj
	 *            the object to write out
	 * @return a reference of all the properties contained in the passed in
	 *         object
	 * @exception NamingException
	 *                If an error occurs while getting a reference.
	 */
	protected static Reference getReference(Object obj) throws NamingException {
		try {
			// The address type is the concrete class name, which is the key handleStringRef looks
			// for. Naming this class as the factory routes lookups back here. Any other class gets
			// a null address content from makePropertyString.
			return new Reference(obj.getClass().getName(), new StringRefAddr(
					obj.getClass().getName(), makePropertyString(obj)),
					ObjectFactory.class.getName(), null);
		} catch (final Exception ex) {
			// Any failure, including a null obj, surfaces as a NamingException with the resource
			// message.
			throw new NamingException(JMSResources.getMessage("10", "2226"));
		}
	}

	/**
	 * Builds the property string of a destination or connection factory;
	 * returns null for any other object.
	 */
	private static String makePropertyString(Object obj) {
		if (obj instanceof WmDestinationImpl) {
			final WmDestinationImpl dest = (WmDestinationImpl) obj;
			return dest.makePropertyString();
		}
		if (obj instanceof WmConnectionFactoryImpl) {
			final WmConnectionFactoryImpl factory = (WmConnectionFactoryImpl) obj;
			return factory.makePropertyString();
		}
		return null;
	}

	/**
	 * Serialize passed in object into a byte array
	 * 
	 * @param obj
	 *            the object to write out
	 * @return a byte array of serialized data from contained in the passed in
	 *         object
	 * @exception IOException
	 *                If an error occurs while serializing the passed in object
	 */
	protected static byte[] serializeObject(Object obj) throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream objos = null;

		try {
			bos = new ByteArrayOutputStream();
			objos = new ObjectOutputStream(bos);
			objos.writeObject(obj);
			// Flushing pushes buffered block data into bos before toByteArray reads it.
			objos.flush();

			return bos.toByteArray();
		} catch (final Exception ex) {
			throw new IOException("Failed to serialize object");
		} finally {
			if (objos != null)
				objos.close();

			if (bos != null)
				bos.close();
		}
	}

	/**
	 * Deserialize passed in byte[] into an Object
	 * 
	 * @param byteBuf
	 *            the byte array of serialized data contained in the passed in
	 *            object
	 * @exception IOException
	 *                If an error occurs while deserializing the passed in byte
	 *                array
	 * @return an deserialize form of the passed in byte array
	 */
	private static Object deserializeObject(byte[] byteBuf) throws IOException {
		ByteArrayInputStream bis = null;
		ObjectInputStream objis = null;

		try {
			bis = new ByteArrayInputStream(byteBuf);
			// resolveClass runs for every class descriptor in the stream, nested field types
			// included, before that class is loaded. A rejected name raises InvalidClassException,
			// which the catch below turns into an IOException.
			objis = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAcceptedClassName(desc.getName()))
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in serialized object");
					return super.resolveClass(desc);
				}
			};

			return objis.readObject();
		} catch (final Exception ex) {
			throw new IOException("Failed to deserialize object");
		} finally {
			if (objis != null)
				objis.close();

			if (bis != null)
				bis.close();
		}
	}

	/**
	 * Only JMS implementation classes and core Java classes may appear in a
	 * stored administered object.
	 */
	private static boolean isAcceptedClassName(String className) {
		String name = className;
		// For an array descriptor, all dimensions are stripped so the element type is checked. For
		// example, "[[Ljava.lang.String;" becomes "java.lang.String".
		if (name.startsWith("[")) {
			while (name.startsWith("["))
				name = name.substring(1);
			// A single remaining character is a primitive element type, such as "[B" becoming "B",
			// and is accepted.
			if (name.length() == 1)
				return true;
			if (name.startsWith("L") && name.endsWith(";"))
				name = name.substring(1, name.length() - 1);
		}
		// This is a prefix match with the trailing dot, so "javax." names are not accepted.
		return name.startsWith("java.") || name.startsWith("com.talrero.");
	}
}
