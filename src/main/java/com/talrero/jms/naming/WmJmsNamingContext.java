package com.talrero.jms.naming;

import COM.velderia.api.client.BrokerCallback;
import COM.velderia.api.client.BrokerClient;
import COM.velderia.api.client.BrokerEvent;
import COM.velderia.api.client.BrokerException;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.log.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;
import javax.naming.spi.NamingManager;

/**
 * Title: webMethods Naming Service
 */

public class WmJmsNamingContext implements Context, Externalizable, EventContext {

  // property to set to the client group of the broker
  public static final String PROPERTY_CLIENT_GROUP = "com.talrero.jms.naming.clientgroup";

  // property to set to the keystore of the broker
  public static final String PROPERTY_SSL_KEYSTORE = "com.talrero.jms.naming.keystore";

  // property to set to the truststore of the broker
  public static final String PROPERTY_SSL_TRUSTSTORE = "com.talrero.jms.naming.truststore";

  // property to set to the keystore type of the broker
  public static final String PROPERTY_SSL_KEYSTORE_TYPE = "com.talrero.jms.naming.keystoretype";

  // property to set to the trustestore type of the broker
  public static final String PROPERTY_SSL_TRUSTSTORE_TYPE = "com.talrero.jms.naming.truststoretype";

  // property to set if the store has encrypted passwords
  public static final String PROPERTY_SSL_ENCRYPTED = "com.talrero.jms.naming.encrypted";

  /**
   * Prefix for getNameInNamespace, and the marker that activity events must contain to trigger a
   * reload.
   */
  protected static final String BASE_EVENT_TYPE = "Broker::JmsNaming";
  private static final String ACTIVITY_EVENT_NAME = "Broker::Activity::EventTypeChange";
  
  // prefix used for any content stored by this class
  public static final String DEFAULT_CONTEXT_NAME = "WmJmsNamingContext";

  // instance of the name parser
  private static WmJmsNamingParser _nameParser;

  // environment of this context
  private Hashtable _env = new Hashtable(); // might be null

  // this is where all the data is actually stored to
  private Hashtable _bindings;

  // the store we're using
  private BrokerContextStore _contextStore;

  // login parameters
  private String _brokerName = null;

  // login parameters
  private String _brokerHost = "localhost";

  // store to get data from
  private String _contextStoreName = DEFAULT_CONTEXT_NAME;

  // this is always used to read content from the naming service
  private String _clientGroup = "WmJmsNamingReader";

  // key store for ssl connections
  private String _sslKeystore = null;

  // trust store for ssl connections
  private String _sslTruststore = null;

  // t if encrypted, false otherwise
  private boolean _sslEncrypted = true;

  // login user for establishing connection
  private String _user = null;

  // login pass for establishing connection
  private String _password = null;

  // we won't use this for the time being
  private String _clusterName;

  /**
   * Created by addNamingListener and interrupted by removeNamingListener.
   */
  private PollJNDIContextChange _plContextChange = null;
  private NamingBrokerCallBack _brokerCallBack = null;
  private WmJmsNamingListenerList _namingListenerList = new WmJmsNamingListenerList();
  /**
   * Names registered with object scope on non-context targets; rebind and polling check them
   * before firing change events.
   */
  private ArrayList _objectToMonitor = new ArrayList();

  // scheme of the provider URL
  private static final String PROTOCOL = "wmjmsnaming://";
/*
 * Constructor: create the context described by the environment.
 */
  public WmJmsNamingContext(Hashtable env) throws NamingException {
    // The parser is static and shared by every instance. Only the first public construction
    // creates it.
    if (_nameParser == null) {
      _nameParser = new WmJmsNamingParser();
    }
    // clone the environment
    _env = (env == null ? null : (Hashtable) env.clone());

    // initialize class variables
    processEnvironment();

    // initialize context store
    _contextStore =
    new BrokerContextStore(
      _brokerName,
      _brokerHost,
      _clientGroup,
      _contextStoreName,
      _sslKeystore,
      _user,
      _password,
      _sslEncrypted,
      _sslTruststore,
      _env == null ? null : getProperty(_env, PROPERTY_SSL_KEYSTORE_TYPE, null),
      _env == null ? null : getProperty(_env, PROPERTY_SSL_TRUSTSTORE_TYPE, null));
    // retrieve stored hashtable
    _bindings = _contextStore.loadBindings();

  }

/*
 * Constructor: create a context from content that lives in a subcontext.
 */
  protected WmJmsNamingContext(Hashtable env, String contextStoreName) throws NamingException {
    // clone the environment
    _env = (env == null ? null : (Hashtable) env.clone());

    // initialize Class variables
    processEnvironment();

    // construct context store name
    _contextStoreName = brokerizeName(contextStoreName);

    // initialize context store
    _contextStore =
    new BrokerContextStore(
      _brokerName,
      _brokerHost,
      _clientGroup,
      _contextStoreName,
      _sslKeystore,
      _user,
      _password,
      _sslEncrypted,
      _sslTruststore,
      _env == null ? null : getProperty(_env, PROPERTY_SSL_KEYSTORE_TYPE, null),
      _env == null ? null : getProperty(_env, PROPERTY_SSL_TRUSTSTORE_TYPE, null));

    // retrieve stored hashtable
    _bindings = _contextStore.loadBindings();
  }

  /**
   * Example: a/b becomes a::b. replaceAll treats the pattern as a regular expression, and '/' has
   * no special meaning there.
   */
  private String brokerizeName(String name) {
    return name.replaceAll("/", "::");
  }

  /**
   * Inverse of brokerizeName: a::b becomes a/b.
   */
  private String unbrokerizeName(String name) {
    return name.replaceAll("::", "/");
  }

  /**
   * Parses the environment properties and break them into variables.
   * 
   * Initializes Private Class Parameters
   */
  private void processEnvironment() throws NamingException {
    // The URL is decoded first. The other properties then fill in client group, SSL and login
    // settings. These settings are read only in the constructors.
    if (_env != null) {
      String value = (String) _env.get(Context.PROVIDER_URL);

      if (value != null) {
        decodeURL(value);
      }
      _clientGroup = getProperty(_env, PROPERTY_CLIENT_GROUP, _clientGroup);
      _sslKeystore = getProperty(_env, PROPERTY_SSL_KEYSTORE, _sslKeystore);
      _sslTruststore = getProperty(_env, PROPERTY_SSL_TRUSTSTORE, _sslTruststore);
      // An absent property means true. Any value other than true, in any case, means false.
      _sslEncrypted =
        getProperty(_env, PROPERTY_SSL_ENCRYPTED, "true").equalsIgnoreCase("true");
      _user = getProperty(_env, Context.SECURITY_PRINCIPAL, _user);
      _password = getProperty(_env, Context.SECURITY_CREDENTIALS, _password);
    }
  }
/*
 * Read a String value from the Hashtable. Ignore the case of the key. Return the fallback value if the key is not in the Hashtable. Throw an exception if the value is not a String.
 */
  private String getProperty(Hashtable env, String key, String defaultValue)
    throws NamingException {
    Object value = null;
    // Keys are matched case-insensitively and the first match wins. Keys that are not Strings are
    // skipped. A matched value that is not a String throws, and a String value is returned
    // trimmed.
    Enumeration keys = env.keys();

    while (keys.hasMoreElements()) {
      Object currentKeyObject = keys.nextElement();

      if (!(currentKeyObject instanceof String))
        continue;

      String currentKey = (String) currentKeyObject;

      if (key.equalsIgnoreCase(currentKey)) {
        value = env.get(currentKey);

        break;
      }
    }
    if (value == null) {
      return defaultValue;
    }

    if (!(value instanceof String)) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            121,
            1027,
            new String[] { key }));
    }

    return ((String) value).trim();
  }
/*
 * Wrappers for reading and changing the bindings. Every change is written to the context store.
 * A change and the listener thread's reload hold this context's lock, so the reload never compares
 * a table that is changed but not yet stored, and the two never use the broker connection at once.
 */
  private Object bindingsGetValue(String name) {
    return _bindings.get(name);
  }

  private Object bindingsGetValue(Name name) {
    return _bindings.get(name.toString());
  }

  /**
   * Every change writes the whole table to the store. This overload accepts null values; the Name
   * overload rejects them.
   */
  private synchronized void bindingsSetValue(String name, Object value) throws NamingException {
    _bindings.put(name, value);
    _contextStore.storeBindings(_bindings);
  }

  private synchronized void bindingsSetValue(Name name, Object value) throws NamingException {
    if (value == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            100,
            1009));
    }

    _bindings.put(name.toString(), value);
    _contextStore.storeBindings(_bindings);
  }

  private synchronized void bindingsRemoveEntry(String name) throws NamingException {
    _bindings.remove(name);
    _contextStore.storeBindings(_bindings);
  }

  private synchronized void bindingsRemoveEntry(Name name) throws NamingException {
    _bindings.remove(name.toString());
    _contextStore.storeBindings(_bindings);
  }
/*
 * This method is just a helper that makes it a little easier to determine if this code should produce log output.
 */
  private boolean isJndiApiLoggable() {
    return Log.isLoggable(9, Log.Level.DEBUG);
  }
/*
 * This is just a helper method that produces log entries.
 */
  private void logJndiApi(String message) {
    Log.debug(9, message);
  }
/*
 * WmJmsNamingContext public methods implement javax.naming.Context
 */
  public Object lookup(Name nameIn) throws NamingException {
    // zero length name, then lookup a new context
    if (nameIn == null || nameIn.size() == 0) {
      // return my bindings
      return new WmJmsNamingContext(_env, _contextStoreName);
    }

    // getBrokerNameComponent returns a copy, so the remove below never alters the caller's name.
    Name name = getBrokerNameComponent(nameIn);
    String contextEntry = (String) name.remove(0);
    Object returnValue = null;

    if (isJndiApiLoggable()) {
      logJndiApi("---> lookup(" + nameIn.toString() + ")");
    }

    // _bindings is null only after close() or destroySelf(), so this check rejects use of a closed
    // context. Every public method below repeats it.
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            101,
            1001));
    }

    Object value = _bindings.get(contextEntry);

    if (value == null) {
      NameNotFoundException exc =
        new NameNotFoundException(
          WmJmsNamingException.lookupMessage(
            101,
            1002, new String[] { contextEntry }));

      // For a composite name the whole input is reported as the remaining name.
      if (nameIn instanceof CompositeName) {
        exc.appendRemainingName(nameIn);
      } else {
        exc.appendRemainingComponent(nameIn.toString());
      }

      throw exc;
    } else if (value instanceof SubcontextRef) {
      // subcontext, then we're going to lookup a subcontext
      WmJmsNamingContext ctx = new WmJmsNamingContext(_env, ((SubcontextRef) value).getReference());
      // The stored subcontext reference is replaced by a live context in memory only. This put
      // bypasses bindingsSetValue, so nothing is written to the store.
      _bindings.put(contextEntry, ctx);

      if (name.isEmpty()) {
        // it was the subcontext they were looking for
        returnValue = ctx;
      } else {
        // continue lookup in subcontext
        returnValue = ctx.lookup(name);
      }
    } else if (value instanceof Context) {

      // subcontext, then we're going to lookup a subcontext
      if (name.isEmpty()) {
        // it was the subcontext they were looking for
        returnValue = value;
      } else {
        // continue lookup in subcontext
        returnValue = ((Context) value).lookup(name);
      }
    } else {
      // is the one we looked-up the one they were looking for? If
      // name is still full, then this was an invalid lookup
      if (!name.isEmpty()) {
        throw new NotContextException(
          WmJmsNamingException.lookupMessage(
              101,
              1003, new String[] { contextEntry }));
      }

      try {
        // we actually got back what they asked for, let's test to
        // see if it is something we can deal with and do so
        returnValue = NamingManager.getObjectInstance(value, nameIn.getPrefix(0), this, _env);
      } catch (Exception exc) {
        NamingException nameExc =
          new NamingException(
            WmJmsNamingException.lookupMessage(
              101,
              1004, new String[] { nameIn.getPrefix(0).toString(), value.getClass().getName(), exc.getMessage()
              }));
        nameExc.setRootCause(exc);
        throw nameExc;
      }
    }

    if (isJndiApiLoggable()) {
      logJndiApi("<--- lookup(): " + objectClassName(returnValue));
    }

    return returnValue;
  }

  public Object lookup(String name) throws NamingException {
    return lookup(_nameParser.parse(name));
  }

  /*
 * Find the object with the given name. The object may be either a context or a reference. If the object is a subcontext, then it '''will''' be returned as an WmJmsNamingContext object.
 */
  private Object find(Name name, OperationState opState) throws NamingException {
    // find consumes the components of name as it walks, so callers pass a copy. It returns null
    // when any component is missing. opState advances one position per component, so exceptions
    // report how far the walk got.
    Object value = null;
    WmJmsNamingContext ctx = this;

    // cut the name we've been given until it is size 0. This is how
    // far we have to go. The last cut goes past that because it
    // returns the individual object asked for when it is a referenced
    // object.
    while (name.size() > 0) {
      String contextEntry = (String) name.remove(0);
      value = ctx._bindings.get(contextEntry);

      // A missing entry at any depth yields null. findContext turns that into
      // NameNotFoundException.
      if (value == null) {
        return null;
      }

      if (value instanceof SubcontextRef) {
        // if it's a subcontext reference then we need to get the
        // subcontext and make it available for usage as an
        // WmJmsNamingContext
        WmJmsNamingContext subCtx =
          new WmJmsNamingContext(ctx._env, ((SubcontextRef) value).getReference());
        // As in lookup, the stored subcontext reference is replaced by a live context in memory
        // only, so walking a path does not write the store.
        ctx._bindings.put(contextEntry, subCtx);
        value = subCtx;
        ctx = subCtx;
      } else if (value instanceof WmJmsNamingContext) {
        // look up in subcontext
        ctx = (WmJmsNamingContext) value;
      } else {
        // is the one we looked-up the one they were looking for? If
        // name is still full, then this was an invalid lookup, if it
        // is empty, then we found the one they were asking for and
        // can try to reference it
        if (!name.isEmpty()) {
          // otherwise must be a subcontext
          NotContextException exc = new NotContextException();
          opState.fillInException(exc);
          throw exc;
        }

        try {
          // we actually got back what they asked for, let's test to
          // see if it is something we can deal with and do so
          value = NamingManager.getObjectInstance(value, name.getPrefix(0), ctx, ctx._env);
        } catch (Exception exc) {
          NamingException nameExc =
            new NamingException(
              WmJmsNamingException.lookupMessage(
                100,
                1004, new String[] { name.getPrefix(0).toString(), value.getClass().getName(), exc.getMessage()
                }));

          nameExc.setRootCause(exc);
          opState.fillInException(nameExc);
          throw nameExc;
        }
      }
      opState.incrementCurrentNamePosition();
    }

    return value;
  }

  /**
   * Example: for a/b/c, contextName is a/b and objectName is c. For a single component,
   * contextName is null and objectName is a copy. Callers reject empty names before this.
   */
  private NamePath splitName(Name name) {
    NamePath path = new NamePath();
    int nameSize = name.size();

    if (nameSize > 1) {
      // two or more components means take off last name and assign
      // to objectName, the rest gets passed as the contextName
      path.contextName = name.getPrefix(nameSize - 1);
      path.objectName = name.getSuffix(nameSize - 1);
    } else {
      // otherwise, no context name and only object name
      path.contextName = null;
      path.objectName = (Name) name.clone();
    }

    return path;
  }
/*
 * Find the WmJmsNamingContext referred to by the name provided.
 */
  private WmJmsNamingContext findContext(Name nameIn, OperationState opState) throws NamingException {
    Name name = (Name) nameIn.clone();
    Object obj = find(name, opState);
    NamingException exc = null;

    if (obj == null) {
      // could not find context for name
      exc =
        new NameNotFoundException(
          WmJmsNamingException.lookupMessage(
            100,
            1002, new String[] { nameIn.toString() }));
      opState.fillInException(exc);
      throw exc;
    } else if (!(obj instanceof WmJmsNamingContext)) {
      // object found was not a context
      exc =
        new NotContextException(
          WmJmsNamingException.lookupMessage(
            100,
            1005, new String[] { nameIn.toString(), objectClassName(obj)
            }));

      opState.fillInException(exc);
      throw exc;
    }
    return (WmJmsNamingContext) obj;
  }

  public void bind(String name, Object obj) throws NamingException {
    bind(_nameParser.parse(name), obj);
  }

  public void bind(Name nameIn, Object newObject) throws NamingException {
    if (nameIn == null || nameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          102,
          1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> bind(" + nameIn.toString() + ", " + objectClassName(newObject) + ")");
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          102,
          1001));
    }

    Name name = getBrokerNameComponent(nameIn);
    WmJmsNamingContext ctx = this;
    OperationState opState = new OperationState(name, _env);
    NamePath path = splitName(name);

    if (path.contextName != null) {
      ctx = findContext(path.contextName, opState);
    }

    Object value = ctx.bindingsGetValue(path.objectName);

    if (value != null) {
      NameAlreadyBoundException exc =
        new NameAlreadyBoundException(
          WmJmsNamingException.lookupMessage(
            102,
            1007, new String[] { path.objectName.toString()
            }));

      opState.fillInException(exc);
      throw exc;
    }

    // getStateToBind may convert the object, and the converted form is what gets stored.
    Object bindObject = NamingManager.getStateToBind(newObject, nameIn.getPrefix(0), ctx, ctx._env);
    ctx.bindingsSetValue(path.objectName, bindObject);

    NamingEvent namingEvent =
          new NamingEvent(this, NamingEvent.OBJECT_ADDED, new Binding(name.toString(), bindObject), null, "Object Added");

    if (namingEvent != null) {
      fireObjectAdded(namingEvent);
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- bind()");
    }
  }

  public void rebind(String name, Object obj) throws NamingException {
    rebind(_nameParser.parse(name), obj);
  }

  public void rebind(Name nameIn, Object newObject) throws NamingException {
    if (nameIn == null || nameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          103,
          1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> rebind(" + nameIn.toString() + ", " + objectClassName(newObject) + ")");
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          103,
          1001));
    }

    Name name = getBrokerNameComponent(nameIn);
    WmJmsNamingContext ctx = this;
    OperationState opState = new OperationState(name, _env);
    NamePath path = splitName(name);
    String objName = path.objectName.toString();

    if (path.contextName != null) {
      ctx = findContext(path.contextName, opState);
    }

    // Rebind does not require an existing entry. oldValue is null for a new name, and the entry is
    // created.
    Object oldValue = ctx.bindingsGetValue(objName);

    Object bindObject = NamingManager.getStateToBind(newObject, nameIn.getPrefix(0), ctx, ctx._env);

    // Do the rebind
    ctx.bindingsSetValue(path.objectName, bindObject);

    NamingEvent namingEvent = new NamingEvent(this, NamingEvent.OBJECT_CHANGED, new Binding(name.toString(), bindObject),
      new Binding(name.toString(), oldValue), "Object Rebinded");

    // Change events are sent only for names registered through addNamingListener. The match is
    // against the caller's original name, so it must equal the registered Name. Connection
    // factories are compared with compareConnectionFactory, other objects with equals.
    for (int index = 0; index < _objectToMonitor.size(); index++) {
      Name obj = (Name) _objectToMonitor.get(index);
      if (obj.equals(nameIn)) {
        if (bindObject instanceof WmConnectionFactory) {
          if (bindObject != null && !(((WmConnectionFactory) bindObject)
            .compareConnectionFactory(oldValue))) {
            if (namingEvent != null) {
              fireObjectChanged(namingEvent);
            }
          }
        } else {
          if (bindObject != null && !bindObject.equals(oldValue)) {
            if (namingEvent != null) {
              fireObjectChanged(namingEvent);
            }
          }
        }
      }
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- rebind()");
    }
  }

  public void unbind(String name) throws NamingException {
    unbind(_nameParser.parse(name));
  }

  public void unbind(Name nameIn) throws NamingException {
    if (nameIn == null || nameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          104,
          1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> unbind(" + nameIn.toString() + ")");
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          104,
          1001));
    }

    Name name = getBrokerNameComponent(nameIn);
    WmJmsNamingContext ctx = this;
    OperationState opState = new OperationState(name, _env);
    NamePath path = splitName(name);
    String objName = path.objectName.toString();

    if (path.contextName != null) {
      ctx = findContext(path.contextName, opState);
    }

    Object value = ctx.bindingsGetValue(objName);

    if (value == null) {
      NameNotFoundException exc =
        new NameNotFoundException(
          WmJmsNamingException.lookupMessage(
            104,
            1002, new String[] { name.toString() }));

      opState.fillInException(exc);
      throw exc;
    }

    ctx.bindingsRemoveEntry(objName);

    NamingEvent namingEvent = new NamingEvent(this, NamingEvent.OBJECT_REMOVED, null, new Binding(name.toString(), value),
                "Object Removed");

    if (namingEvent != null) {
      fireObjectRemoved(namingEvent);
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- unbind()");
    }
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(_nameParser.parse(oldName), _nameParser.parse(newName));
  }

  public void rename(Name oldNameIn, Name newNameIn) throws NamingException {
    if (oldNameIn == null || oldNameIn.isEmpty() || newNameIn == null || newNameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          105,
          1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> rename(" + oldNameIn.toString() + ", " + newNameIn.toString() +")");
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          105,
          1001));
    }

    // Order matters. bind fails with NameAlreadyBoundException if the new name is taken, and then
    // the old binding is untouched. The old name is removed only after the new one is stored. The
    // renamed event is fired before the removed event from unbind.
    Object value = lookup(oldNameIn);
    // The value stored under the new name is the object resolved by lookup, passed again through
    // getStateToBind.
    bind(newNameIn, value);
    NamingEvent namingEvent =
      new NamingEvent(this, NamingEvent.OBJECT_RENAMED, new Binding(newNameIn.toString(), value), new Binding(oldNameIn.toString(), value),
              "Object Renamed");
    if (namingEvent != null){
      fireObjectRenamed(namingEvent);
    }
    unbind(oldNameIn);
    if (isJndiApiLoggable()) {
      logJndiApi("<--- rename()");
    }
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(_nameParser.parse(name));
  }

  public NamingEnumeration list(Name nameIn) throws NamingException {
    if (isJndiApiLoggable()) {
      logJndiApi("---> list(" + (nameIn != null ? nameIn.toString() : "\"\"") +")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          106,
          1001));
    }

    NamingEnumeration returnValue = null;
    // A null or empty name lists this context directly. Otherwise the name must resolve to a
    // context.
    if (nameIn == null || nameIn.isEmpty()) {
      returnValue = new BrokerNamingEnumeration(_bindings.keys());
    } else {
      Name name = getBrokerNameComponent(nameIn);
      OperationState opState = new OperationState(name, _env);
      WmJmsNamingContext ctx = findContext(name, opState);
      returnValue = ctx.createNamingEnumeration();
    }

    if (isJndiApiLoggable()) {
      logJndiApi("<--- list()");
    }
    return returnValue;
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(_nameParser.parse(name));
  }

  public NamingEnumeration listBindings(Name nameIn) throws NamingException {
    if (isJndiApiLoggable()) {
      logJndiApi("---> listBindings(" + (nameIn != null ? nameIn.toString() : "\"\"") + ")");
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          107,
          1001));
    }

    NamingEnumeration returnValue = null;
    if (nameIn == null || nameIn.isEmpty()) {
      returnValue = new BrokerNameBindingsEnumeration(_bindings.keys());
    } else {
      Name name = getBrokerNameComponent(nameIn);
      OperationState opState = new OperationState(name, _env);
      WmJmsNamingContext ctx = findContext(name, opState);
      returnValue = ctx.createNameBindingEnumeration();
    }

    if (isJndiApiLoggable()) {
      logJndiApi("<--- listBindings()");
    }
    return returnValue;
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(_nameParser.parse(name));
  }

  public void destroySubcontext(Name nameIn) throws NamingException {
    if (nameIn == null || nameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          108,
          1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> destroySubcontext(" + nameIn.toString() + ")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          108,
          1001));
    }

    Name name = getBrokerNameComponent(nameIn);
    WmJmsNamingContext parentCtx = this;
    WmJmsNamingContext subCtx = null;
    OperationState opState = new OperationState(name, _env);
    NamePath path = splitName(name);
    String subCtxName = path.objectName.toString();
    if (path.contextName != null) {
      parentCtx = findContext(path.contextName, opState);
    }
    // The target must itself be a context, or findContext throws NotContextException.
    subCtx = parentCtx.findContext(path.objectName, opState);

    // destroy bindings file
    NamingEvent namingEvent =
      new NamingEvent(subCtx, NamingEvent.OBJECT_REMOVED, null, new Binding(name.toString(), subCtx),
        "Object Removed");
    // destroySelf throws ContextNotEmptyException for a non-empty context before the parent entry
    // is removed, so a failed destroy leaves the parent unchanged. The event is built first
    // because destroySelf clears subCtx's fields.
    subCtx.destroySelf();
    parentCtx.bindingsRemoveEntry(subCtxName);
    if (namingEvent != null){
      fireObjectRemoved(namingEvent);
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- destroySubcontext()");
    }
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(_nameParser.parse(name));
  }

  public Context createSubcontext(Name nameIn) throws NamingException {
    if (nameIn == null || nameIn.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
          109,
          1006));
    }
    if (isJndiApiLoggable()) {
      logJndiApi("---> createSubcontext(" + nameIn.toString() +")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
          109,
          1001));
    }

    Name name = getBrokerNameComponent(nameIn);
    WmJmsNamingContext parentCtx = this;
    OperationState opState = new OperationState(name, _env);
    NamePath path = splitName(name);

    if (path.contextName != null) {
      parentCtx = findContext(path.contextName, opState);
    }

    // path.objectName should now be the name of a new subcontext.
    // make sure such an object doesn't already exist there.
    String contextEntry = (String) path.objectName.remove(0);
    Object value = parentCtx._bindings.get(contextEntry);

    if (value != null) {
      NameAlreadyBoundException exc =
        new NameAlreadyBoundException(
          WmJmsNamingException.lookupMessage(
            109,
            1007, new String[] { contextEntry }));
      opState.fillInException(exc);
      throw exc;
    }

    // OK, create a subcontext to store stuff in
    WmJmsNamingContext subCtx =
      new WmJmsNamingContext(parentCtx._env, composeName(contextEntry, parentCtx._contextStoreName));

    parentCtx.bindingsSetValue(contextEntry, subCtx);
    NamingEvent namingEvent =
      new NamingEvent(this, NamingEvent.OBJECT_ADDED, new Binding(name.toString(), subCtx), null, "Object Renamed");
    if (namingEvent != null){      
      fireObjectAdded(namingEvent);
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- createSubcontext()");
    }
    return subCtx;
  }

  public Object lookupLink(String name) throws NamingException {
    return lookupLink(_nameParser.parse(name));
  }

  /**
   * Links are not supported; this always throws, with the given name as the remaining name.
   */
  public Object lookupLink(Name nameIn) throws NamingException {
    OperationNotSupportedException exc =
      new OperationNotSupportedException(
        WmJmsNamingException.lookupMessage(
            110,
            1008));

    exc.setRemainingName(nameIn);
    throw exc;
  }

  public NameParser getNameParser(String name) throws NamingException {
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            111,
            1001));
    }

    return _nameParser;
  }

  public NameParser getNameParser(Name name) throws NamingException {
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            111,
            1001));
    }

    return _nameParser;
  }

  public String composeName(String name, String prefix) throws NamingException {
    if (name == null || name.equals("")) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
            112,
            1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("---> composeName(" + name + ", " + prefix + ")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            112,
            1001));
    }

    String newName = null;

    if (prefix == null || prefix.equals("")) {
                            // no prefix given, cannot compose
                            newName=name;
    } else {
                            // standard composition
                            newName=prefix + _nameParser.getSeparator() + name;
    }
    if (isJndiApiLoggable()) {
      logJndiApi("<--- composeName(): " + newName);
    }
    return newName;
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    if (name == null || name.isEmpty()) {
      throw new InvalidNameException(
        WmJmsNamingException.lookupMessage(
            112,
            1006));
    }

    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            112,
            1001));
    }

   if (isJndiApiLoggable()) {
      logJndiApi("---> composeName(" + name.toString() + ", " + prefix +")");
    }
    
    Name newName = null;

    if (prefix == null || prefix.isEmpty()) {
                            // no prefix given, cannot compose
                            newName=name;
    } else {
                         // standard composition
                           newName = (Name) prefix.clone();
                            newName.addAll(name);
    }

 if (isJndiApiLoggable()) {
      logJndiApi("<--- composeName(): " + newName.toString());
   }
   
    return newName;
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    if (propName == null || propName.equals("")) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            113,
            1006));
    }

    if (propVal == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            113,
            1009, new String[] { propName }));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("<---> addToEnvironment(" + propName + ", " + objectClassName(propVal) +")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            113,
            1001));
    }

    // The change affects only this context's table and is not reapplied to the broker connection.
    // Subcontexts created afterwards receive the updated table.
    return _env.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    if (propName == null || propName.equals("")) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            114,
            1006));
    }

    if (isJndiApiLoggable()) {
      logJndiApi("<---> removeFromEnvironment(" + propName + ")");
    }
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            114,
            1001));
    }

    return _env.remove(propName);
  }

  public Hashtable getEnvironment() throws NamingException {
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            115,
            1001));
    }

    // A copy is returned, so callers cannot change this context's environment through it.
    return (_env != null ? (Hashtable) _env.clone() : null);
  }

  public void close() throws NamingException {
    if (isJndiApiLoggable()) {
      logJndiApi("---> close()");
    }

    if (_contextStore != null) {
      _contextStore.close();
    }
    _contextStore = null;
    // Clearing _bindings marks the context as closed for the checks in every public method.
    _bindings = null;
    _env = null;

    if (isJndiApiLoggable()) {
      logJndiApi("<--- close()");
    }
  }

  public String getNameInNamespace() throws NamingException {
    if (_bindings == null) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            116,
            1001));
    }

    // The result starts with BASE_EVENT_TYPE, then the parser separator and the store name, with
    // any '/' turned into '::'.
    StringBuffer fullName = new StringBuffer(BASE_EVENT_TYPE);
    fullName.append(_nameParser.getSeparator());
    fullName.append(_contextStoreName);

    return brokerizeName(fullName.toString());
  }

/*
 * This method returns a name that has been processed for the broker. A CompositeName must have a single component, which is parsed with the broker name parser; any other name is cloned.
 */
  private Name getBrokerNameComponent(Name name) throws NamingException {
    // A CompositeName must hold exactly one component, and that string is reparsed with the broker
    // parser. Any other Name is cloned, because callers remove components from the result.
    if (name instanceof CompositeName) {
      if (name.size() > 1) {
        throw new InvalidNameException(
          WmJmsNamingException.lookupMessage(
            100,
            1010, new String[] { name.toString() }));
      }
      return _nameParser.parse(name.get(0));
    }
    return (Name) name.clone();
  }

/*
 * THE FOLLOWING LINE IS AN EXTERNALIZABLE CHUNK WARNING: The content of this segment are being controled by Externalizable. Therefore, any changes to this area must also reflect to the readExternal() and writeExternal() methods.
 */
  public void writeExternal(ObjectOutput out) throws IOException {
    // version of output of data
    out.writeObject("version");
    // Stream layout: a label and an int version, a label and an int count, then label/value pairs.
    // readExternal and setAttribute must follow the same order.
    out.writeInt(1);

    // number of attributes
    out.writeObject("numberOfAttributes");
    out.writeInt(3 + _env.size());

    // attributes
    out.writeObject("BrokerName");
    out.writeObject(_brokerName);
    out.writeObject("BrokerHost");
    out.writeObject(_brokerHost);
    out.writeObject("ContextStoreName");
    out.writeObject(_contextStoreName);

    Enumeration keys = _env.keys();

    for (int i = 0; i < _env.size(); i++) {
      // Environment keys must be Strings, or this cast fails.
      String key = (String) keys.nextElement();

      out.writeObject("ENV." + key);
      out.writeObject(_env.get(key));
    }
  }

  /**
   * Only fields are restored here. No store is opened and no bindings are loaded.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // version label
    String versionLabel = (String) in.readObject();

    // version of input data
    int version = in.readInt();

    // number of attributes label
    String nAttributesLabel = (String) in.readObject();

    // number of attributes
    int nAttributes = in.readInt();

    for (int i = 0; i < nAttributes; i++) {
      String attributeName = (String) in.readObject();
      String attributeValue = (String) in.readObject();

      setAttribute(attributeName, attributeValue);
    }
  }

  /**
   * Unknown attribute names are ignored. Fixed names match case-insensitively, but the ENV. prefix
   * is case-sensitive. For example, ENV.java.naming.provider.url stores the key
   * java.naming.provider.url.
   */
  private void setAttribute(String name, String value) {
    if (name.equalsIgnoreCase("BrokerName")) {
      _brokerName = value;
    } else if (name.equalsIgnoreCase("BrokerHost")) {
      _brokerHost = value;
    } else if (name.startsWith("ENV.")) {
      String key = name.substring(4);
      _env.put(key, value);
    }
  }
/*
 * THE ABOVE LINE IS AN EXTERNALIZABLE CHUNK WARNING: The content of this segment are being controled by Externalizable. Therefore, any changes to this area must also reflect to the readExternal() and writeExternal() methods.
 */
/*
 * Method that essentially destroys the bindings.
 */
  private void destroySelf() throws NamingException {
    // Only an empty context may be destroyed. The exception carries the entry count.
    if (_bindings.size() > 0) {
      throw new ContextNotEmptyException(
        WmJmsNamingException.lookupMessage(
            108,
            1011, new String[] { Integer.toString(_bindings.size())
            }));
    }

    _contextStore.destroyBindings();
    _contextStore.close();

    _contextStore = null;
    _bindings = null;
    _env = null;
  }

  private void decodeURL(String url) throws NamingException {
    if (!url.startsWith(PROTOCOL)) {
      throw new NamingException(
        WmJmsNamingException.lookupMessage(
            117,
            1012, new String[] { url }));
    }

    String brokerName = null;
    String brokerHost = null;
    String brokerString = null;
    String contextString = null;

    String brokerAndContext = url.substring(PROTOCOL.length()).trim();
    int idx = brokerAndContext.indexOf('/');

    if (idx == -1) {
      brokerString = brokerAndContext;
    } else {
      if ((idx + 1) == brokerAndContext.length()) {
        brokerString = brokerAndContext.substring(0, idx);
      } else {
        brokerString = brokerAndContext.substring(0, idx);
        contextString = brokerAndContext.substring(idx + 1);

        if (contextString.indexOf('/') != -1) {
          throw new NamingException(
            WmJmsNamingException.lookupMessage(
                117,
                1013, new String[] { url }));
        }
      }
    }

    if ((brokerString != null) && (brokerString.length() > 0)) {
      idx = brokerString.indexOf('@');

      if (idx == -1) {
        brokerName = brokerString;
      } else {
        if (((idx + 1) == brokerString.length())) {
          brokerName = brokerString.substring(0, idx);
        } else {
          brokerName = (idx == 0 ? null : brokerString.substring(0, idx));
          brokerHost = brokerString.substring(idx + 1);

          if (brokerHost.indexOf('@') != -1) {
            throw new NamingException(
              WmJmsNamingException.lookupMessage(
                  117,
                  1013, new String[] { url }));
          }
        }
      }
    }

    // A provider URL always resets all three fields, so parts missing from the URL fall back to
    // defaults even if set earlier.
    _brokerName = brokerName;
    _brokerHost = (brokerHost != null ? brokerHost : "localhost");
    _contextStoreName = (contextString != null ? contextString : DEFAULT_CONTEXT_NAME);
  }

  protected String getContextStoreName() {
    return _contextStoreName;
  }

  protected String objectClassName(Object obj) {
    if (obj == null) {
      return "null";
    }

    return obj.getClass().getName();
  }

  protected BrokerNamingEnumeration createNamingEnumeration() {
    return new BrokerNamingEnumeration(_bindings.keys());
  }

  protected BrokerNameBindingsEnumeration createNameBindingEnumeration() {
    return new BrokerNameBindingsEnumeration(_bindings.keys());
  }

  class BrokerNamingEnumeration implements NamingEnumeration {
    private Enumeration _names;

    protected BrokerNamingEnumeration(Enumeration names) {
      _names = names;
    }

    public Object next() throws NamingException {
      String name = (String) _names.nextElement();
      // The class name comes from the raw stored value, so a subcontext reference is listed under
      // its reference class.
      String className = _bindings.get(name).getClass().getName();

      return new NameClassPair(name, className);
    }

    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    public void close() throws NamingException {
      _names = null;
    }

    public boolean hasMoreElements() {
      return _names.hasMoreElements();
    }

    public Object nextElement() {
      try {
        // Errors are swallowed here and surface as a null element.
        return next();
      } catch (NamingException exc) {
        return null;
      }
    }
  }

  class BrokerNameBindingsEnumeration implements NamingEnumeration {
    private Enumeration _names;

    protected BrokerNameBindingsEnumeration(Enumeration names) {
      _names = names;
    }

    public Object next() throws NamingException {
      String name = (String) _names.nextElement();
      Object obj = _bindings.get(name);

      try {
        // Values are resolved through NamingManager. A subcontext reference becomes a live
        // context, cached in memory but not written to the store.
        obj = NamingManager.getObjectInstance(obj, new CompositeName().add(name), WmJmsNamingContext.this, _env);
        if (obj instanceof SubcontextRef) {
          WmJmsNamingContext ctx =
            new WmJmsNamingContext(_env,((SubcontextRef)obj).getReference());
          _bindings.put(name, ctx);
          obj = ctx;
        }
      } catch (Exception exc) {
          NamingException nameExc =
            new NamingException(
              WmJmsNamingException.lookupMessage(
                107,
                1004, new String[] { name, obj.getClass().getName(), exc.getMessage()
                }));
          nameExc.setRootCause(exc);
          throw nameExc;
      }
      return new Binding(name, obj);
    }

    public boolean hasMore() throws NamingException {
      return hasMoreElements();
    }

    public void close() throws NamingException {
      _names = null;
    }

    public boolean hasMoreElements() {
      return _names.hasMoreElements();
    }

    /**
     * Unlike next, this returns the raw stored value without resolving it.
     */
    public Object nextElement() {
      String name = (String) _names.nextElement();
      return new Binding(name, _bindings.get(name));
    }
  }  

/**
 * Scope rules for an empty target. OBJECT_SCOPE adds the listener to this context. ONELEVEL_SCOPE
 * adds it only to the immediate subcontexts, not to this context. SUBTREE_SCOPE adds it to this
 * context and every descendant.
 */
public void addNamingListener(Name target, int type, NamingListener namingListener) throws NamingException {
  Object ctx = null;
  if(target !=null){

    // if the target is an empty string
    if(target.isEmpty()){
      // if OBJECT_SCOPE then add the namingListener to NamingListenerList
      if(type == EventContext.OBJECT_SCOPE){
        _namingListenerList.add(namingListener);
      }else if(type == EventContext.ONELEVEL_SCOPE){
        // if ONELEVEL_SCOPE add the namingListener to all the immediate subcontexts
        NamingEnumeration ne = listBindings("");
        while(ne.hasMore()){
          Object subContextBinding = ne.next();
          Object subContext = ((Binding)subContextBinding).getObject();
          if((subContext !=null) && (subContext instanceof WmJmsNamingContext)){
            WmJmsNamingListenerList nListenerList = ((WmJmsNamingContext)subContext).getNamingListenerList();
            nListenerList.add(namingListener);
          }     
          }
      }else if(type == EventContext.SUBTREE_SCOPE){
        // if SUBTREE_SCOPE add the namingListener to the context and all its subcontexts
        _namingListenerList.add(namingListener);
        NamingEnumeration ne = listBindings("");
        addSubTreeScopeListener(ne, namingListener);
      }
    }else{
      // For a non-empty target the target is looked up first, so an unknown name throws. A
      // non-context object-scope target is recorded in _objectToMonitor, and its listener goes on
      // this context's list. Rebind and polling consult that list.
      if(type == EventContext.OBJECT_SCOPE){
        ctx = lookup(target);
        if(ctx instanceof WmJmsNamingContext){
          WmJmsNamingListenerList nListenerList = ((WmJmsNamingContext)ctx).getNamingListenerList();
          nListenerList.add(namingListener);
        }else{
          _objectToMonitor.add(target);
          _namingListenerList.add(namingListener);
        }
      }else if(type == EventContext.ONELEVEL_SCOPE){
        ctx = lookup(target);
        if(ctx instanceof WmJmsNamingContext){
          NamingEnumeration ne = ((WmJmsNamingContext)ctx).listBindings("");
          while(ne.hasMore()){
            Object subContextBinding = ne.next();
            Object subContext = ((Binding)subContextBinding).getObject();
            if((subContext !=null) && (subContext instanceof WmJmsNamingContext)){
              WmJmsNamingListenerList nListenerList = ((WmJmsNamingContext)subContext).getNamingListenerList();
              nListenerList.add(namingListener);
            }     
            }
        }
      }else if(type == EventContext.SUBTREE_SCOPE){
        ctx = lookup(target);
        if(ctx instanceof WmJmsNamingContext){
          WmJmsNamingListenerList nListenerList = ((WmJmsNamingContext)ctx).getNamingListenerList();
          nListenerList.add(namingListener);
          NamingEnumeration ne = ((WmJmsNamingContext)ctx).listBindings("");        
          addSubTreeScopeListener(ne, namingListener);
        }      }
    }
  } 
 // subscribe the context store for any activity event from broker
    BrokerConnection bConnection= _contextStore.getBrokerConnection();
    // One callback and polling thread serve all of this context's listeners: the first call,
    // whatever the scope, subscribes to activity events and starts them, later calls find them.
    if(_plContextChange != null && _plContextChange.isAlive()){
      return;
    }
    try{
      bConnection.connectToBroker();
      BrokerClient client= bConnection.getBrokerClient();
      client.newSubscription(ACTIVITY_EVENT_NAME, null);
    }catch (BrokerException exc) {
      CommunicationException jndiExc = null;
      try {
        jndiExc = 
        new CommunicationException(
          WmJmsNamingException.lookupMessage(
            100,
            1022, new String[] { exc.getMessage()
            }));
      } catch (NoClassDefFoundError err) {
        jndiExc = 
        new CommunicationException(exc.getMessage());      
      }
      jndiExc.setRootCause(exc);
      throw jndiExc;
    }
    
    // create and start monitoring thread
  _brokerCallBack = new NamingBrokerCallBack(this, _contextStore);
  _plContextChange = new PollJNDIContextChange(bConnection, _brokerCallBack);
}

/**
 * Depth first: a subcontext's children get the listener before the subcontext itself. listBindings
 * turns stored subcontext references into live contexts, so the instanceof test sees them.
 */
private void addSubTreeScopeListener(NamingEnumeration ne, NamingListener namingListener) throws NamingException {
        while((ne!=null) && (ne.hasMore())){
            Object subContextBinding = ne.next();
            Object subContext = ((Binding)subContextBinding).getObject();
            if(subContext instanceof WmJmsNamingContext){
            // if we are dealing with an internal subcontext in JMS naming servcie
            // recursively add the name listener info to each subcontext and its subcontexts
                NamingEnumeration childNE = ((WmJmsNamingContext)subContext).listBindings("");
                if(childNE.hasMore()){
                  addSubTreeScopeListener(childNE, namingListener);
                }            
              WmJmsNamingListenerList namingListenerList = ((WmJmsNamingContext)subContext).getNamingListenerList();
              namingListenerList.add(namingListener);
           }
        }    
      }

public void addNamingListener(String target, int type, NamingListener namingListener) throws NamingException {
  addNamingListener(_nameParser.parse(target), type, namingListener);
}

public void removeNamingListener(NamingListener namingListener) throws NamingException {
  
  if(namingListener != null){
     _namingListenerList.remove(namingListener);
  }

  // When this context has no listeners left, the broker main loop is stopped through a static call
  // on BrokerClient, not on one client. The polling thread is then interrupted.
  if(_namingListenerList.getListenerCount()<=0 && _plContextChange != null){
    try{
      BrokerClient.stopMainLoop();
    }catch(BrokerException e){
      _plContextChange.interrupt();      
      e.printStackTrace();
    }
    _plContextChange.interrupt();
  }
}

/**
 * Targets must exist; addNamingListener looks them up and throws for unknown names.
 */
public boolean targetMustExist() throws NamingException {
  return true;
}


protected void fireObjectAdded(NamingEvent event) {
  Object[] listeners = null;
  if( _namingListenerList != null  && _namingListenerList.getListenerCount() > 0){
    listeners = _namingListenerList.getListenerList();
    if(listeners !=null &&  listeners.length > 0){
        // Listeners are called from last added to first. Only NamespaceChangeListener instances
        // receive this event.
        for (int i = listeners.length-1;  i>=0; --i) {
          if(listeners[i] instanceof NamespaceChangeListener){
            ((NamespaceChangeListener)listeners[i]).objectAdded(event);
          }
        }
      }
  }          
}


protected void fireObjectRemoved(NamingEvent event) {
  Object[] listeners = null;
  if( _namingListenerList != null  && _namingListenerList.getListenerCount() > 0){
    listeners = _namingListenerList.getListenerList();
    if(listeners !=null &&  listeners.length > 0){
      for (int i = listeners.length-1;  i>=0; --i) {
        if(listeners[i] instanceof NamespaceChangeListener){
          ((NamespaceChangeListener)listeners[i]).objectRemoved(event);
        }
        }
      }
  }          
}

protected void fireObjectRenamed(NamingEvent event){
  Object[] listeners = null;
  if( _namingListenerList != null  && _namingListenerList.getListenerCount() > 0){
    listeners = _namingListenerList.getListenerList();
    if(listeners !=null &&  listeners.length > 0){
      for (int i = listeners.length-1;  i>=0; --i) {
        if(listeners[i] instanceof NamespaceChangeListener){
          ((NamespaceChangeListener)listeners[i]).objectRenamed(event);
        }
        }
      }
  }    
}

protected void fireObjectChanged(NamingEvent event){
  Object[] listeners = null;
  if( _namingListenerList != null  && _namingListenerList.getListenerCount() > 0){
    listeners = _namingListenerList.getListenerList();
    if(listeners != null && listeners.length > 0){
      for (int i = listeners.length -1;  i >= 0; --i) {
        // Only ObjectChangeListener instances receive change events.
        if(listeners[i] instanceof ObjectChangeListener){
          ((ObjectChangeListener)listeners[i]).objectChanged(event);
        }
      }
    }
  }  
}


private boolean IsModifiedObjectMonitored(Name nameIn, Object bindObject, Object oldValue) {
  boolean flag = false;
  int index = 0;

  // The first registered entry equal to the name decides. The result is true only when the new
  // object is non-null and differs from the old one.
  while (index < _objectToMonitor.size()) {
    Name obj = (Name) _objectToMonitor.get(index);
    if (obj != null && obj.equals(nameIn)) {
      if (bindObject instanceof WmConnectionFactory) {
        if (bindObject != null && 
            !(((WmConnectionFactory) bindObject)
                .compareConnectionFactory(oldValue))) {
          flag = true;
        }
      } else {
        if (bindObject != null && !bindObject.equals(oldValue)) {
          flag = true;
        }
      }
      break;
    }
    index++;
  }
  return flag;
}

final private WmJmsNamingListenerList getNamingListenerList()
{
  return _namingListenerList;
}

final private void setNamingListenerList(WmJmsNamingListenerList _namingListenerList)
{
  this._namingListenerList = _namingListenerList;
}

class PollJNDIContextChange extends Thread{
  private BrokerConnection _brokerConnection = null;
  private BrokerClient _bBrokerClient = null;
  NamingBrokerCallBack callBack = null;

  /**
   * The callback is registered before the thread starts. A BrokerException during registration is
   * printed, and the thread is not started.
   */
  public PollJNDIContextChange(BrokerConnection brokerConnection, NamingBrokerCallBack callBack){
    this._brokerConnection =brokerConnection;
    this.callBack = callBack;
    try{
      _bBrokerClient = _brokerConnection.getBrokerClient();
      _bBrokerClient.registerCallback(callBack, null);
    }catch (BrokerException e){
      System.out.println(e);
      return;
    }
    // As a daemon thread it does not keep the JVM alive. Broker callbacks are dispatched on it
    // through mainLoop.
    this.setDaemon(true);
    this.start();
  }

  public void run() {
     try {
      BrokerClient.mainLoop();
     } catch (BrokerException e) {
       System.out.println(e);
     }          
  }
}

class NamingBrokerCallBack implements BrokerCallback {
  private BrokerContextStore _brokerContextStore = null;
  private EventContext _context = null;  
  private Hashtable modifiedObjects = null;

  public NamingBrokerCallBack(Context ctx, BrokerContextStore bcStore) {
   _brokerContextStore = bcStore;
   _context = (EventContext)ctx;
   modifiedObjects = new Hashtable();
  }
  
  public boolean handleBrokerEvent(BrokerClient bClient, BrokerEvent bEvent, Object userData) {
    String[] changedInfo = null;
    // If the event has no infoChanged field, changedInfo stays null and nothing is reloaded.
    try{
       changedInfo = bEvent.getStringSeqField("infoChanged",0,-1);
    }catch(BrokerException e){
      // Do nothing if the field is not present
    }
    // Bindings are reloaded only when the first entry of infoChanged contains BASE_EVENT_TYPE.
    // Activity on other event types is ignored. Returning false reports a failed reload to the
    // broker client.
    try {
     if(changedInfo != null && (changedInfo.length > 0) 
                                  && (changedInfo[0].contains(BASE_EVENT_TYPE))){
      // reload the bindings and report the differences to the listeners
       synchronized (WmJmsNamingContext.this) {
         PollRemoteNotification();
       }
     }
      return true;
    } catch (NamingException e) {
       return false; 
    }  
   }  

  /**
   * Only the first argument's type picks the comparison, so swapping the arguments can change the
   * answer. If the first object is none of the four handled types, the result is always false. For
   * example, two different plain strings count as unchanged.
   */
  private boolean IsJNDIObjectChanged(Object firstJNDIObject, Object seconJNDIObject){
    boolean objectChangeFlag = false;
    
    if (firstJNDIObject instanceof SubcontextRef  ){
      if((seconJNDIObject instanceof SubcontextRef)){
        if(!firstJNDIObject.equals(seconJNDIObject)){
          objectChangeFlag =  true;
        }
      } else {
        // one of them is not a subcontext reference, so we consider the two objects to be different.
        objectChangeFlag =  true;
      }
    }
    if (firstJNDIObject instanceof WmConnectionFactory  ){

      if((seconJNDIObject instanceof WmConnectionFactory)){
        if(!((WmConnectionFactory)firstJNDIObject).compareConnectionFactory((WmConnectionFactory)seconJNDIObject)){
          objectChangeFlag =  true;
        }
      } else {
        // one of them is not connection factory, so we consider the two objects to be different.
        objectChangeFlag =  true;
      }
    }
    if (firstJNDIObject instanceof WmQueue  ){
      if((seconJNDIObject instanceof WmQueue)){
        if(!firstJNDIObject.equals(seconJNDIObject)){
          objectChangeFlag =  true;
        }
      } else {
        // one of them is not a queue, so we consider the two objects to be different.
        objectChangeFlag =  true;
      }
    }
    if (firstJNDIObject instanceof WmTopic  ){
      if((seconJNDIObject instanceof WmTopic)){
        if(!firstJNDIObject.equals(seconJNDIObject)){
          objectChangeFlag =  true;
        }
      } else {
        // one of them is not a topic, so we consider the two objects to be different.
        objectChangeFlag =  true;
      }
    }

    return objectChangeFlag;
  }
  
  /**
   * Compares the outer context's in-memory table with a fresh load from the store. This method
   * never replaces _bindings, so every poll measures against the same earlier snapshot.
   * modifiedObjects remembers the last value reported per name, so a change or removal already
   * announced is not announced again on the next poll.
   */
  private void PollRemoteNotification() throws NamingException
  {
    try{
        Hashtable _newbindings = _brokerContextStore.loadBindings(); 
        Enumeration keys = null;
        NamingEvent namingEvent = null;
        if( _bindings != null ){
            String str = null;
            Object newObject = null;
            Object oldObject = null;
            Object changedObject = null;
            keys = _bindings.keys();
            // First pass, over the old names. A name missing from the new load is reported removed
            // and remembered, unless that removal is remembered already. A name whose value
            // differs is reported changed only if it also differs from the last remembered value.
            while(keys.hasMoreElements()){
                str = (String)keys.nextElement();
                oldObject = _bindings.get(str);
                if(!_newbindings.containsKey(str)) {
                    // The object has been removed
                    if(modifiedObjects.get(str) != oldObject){
                        namingEvent = new NamingEvent(_context, NamingEvent.OBJECT_REMOVED, null, new Binding(str,oldObject), "Object Removed");
                        modifiedObjects.put(str,oldObject);   
                        fireObjectRemoved(namingEvent);
                    }
                }else{
                    newObject = _newbindings.get(str);
                    
                    if(IsJNDIObjectChanged(oldObject, newObject)){
                        if(modifiedObjects.containsKey(str)){
                            changedObject = modifiedObjects.get(str);
                            if(IsJNDIObjectChanged(newObject, changedObject)){
                                namingEvent = new NamingEvent(_context,NamingEvent.OBJECT_CHANGED,new Binding(str, newObject),new Binding(str,oldObject), "Object changed");
                                modifiedObjects.put(str,newObject);
                                // Change events go only to names registered through an
                                // object-scope listener. Added and removed events go to every
                                // namespace listener.
                                if(IsModifiedObjectMonitored(_nameParser.parse(str),newObject,oldObject)){
                                    fireObjectChanged(namingEvent);
                                }
                            }
                        }else{
                            namingEvent = new NamingEvent(_context,NamingEvent.OBJECT_CHANGED,new Binding(str, newObject),new Binding(str,oldObject), "Object changed");
                            modifiedObjects.put(str,newObject);
                            if(IsModifiedObjectMonitored(_nameParser.parse(str),newObject,oldObject)){
                                fireObjectChanged(namingEvent);
                            }                            
                        }
                    }
                }
            }
            // Second pass, over names only in the new load. A remembered name is a re-added or
            // altered entry and is compared with its remembered value. An unremembered name is
            // reported as added.
            keys = _newbindings.keys();
            while(keys.hasMoreElements()){
                str = (String)keys.nextElement();
                newObject = _newbindings.get(str);
                if(!_bindings.containsKey(str)) {
                    if(modifiedObjects.containsKey(str)){
                        // It seems that the object has been modified
                        changedObject = modifiedObjects.get(str);
                        if(IsJNDIObjectChanged(newObject, changedObject)){
                            namingEvent = new NamingEvent(_context, NamingEvent.OBJECT_CHANGED, new Binding(str, newObject), new Binding(str,changedObject), "Object changed");
                            modifiedObjects.put(str,newObject);
                            if(IsModifiedObjectMonitored(_nameParser.parse(str),newObject,changedObject)){
                                fireObjectChanged(namingEvent);
                            }
                        }                         
                    }else{
                        // The object has been added
                        namingEvent = new NamingEvent( _context, NamingEvent.OBJECT_ADDED, new Binding(str,newObject), null, "Object Added");
                        modifiedObjects.put(str,newObject);
                        fireObjectAdded(namingEvent);
                    }
                }
            }
            
            // Third pass: a remembered name now absent from both tables is reported removed once,
            // then forgotten.
            if(modifiedObjects != null && modifiedObjects.size()>0){
                keys = modifiedObjects.keys();
                while(keys.hasMoreElements()){
                    str = (String)keys.nextElement();
                    changedObject = modifiedObjects.get(str);
                    if((!_bindings.containsKey(str))&&(!_newbindings.containsKey(str))) {
                        namingEvent = new NamingEvent(_context, NamingEvent.OBJECT_REMOVED, null, new Binding(str, changedObject), "Object Removed");
                        modifiedObjects.remove(str);
                        fireObjectRemoved(namingEvent);
                    }
                }
            }            
        }
        }catch(NamingException ne){
          throw ne;
        }
  }
}
}
