/*
 * Tracks how far a lookup has advanced through the components of a name, then reports that
 * progress in a NamingException. Callers advance the position once per consumed component, then
 * call isNameConsumed or fillInException.
 */
package com.talrero.jms.naming;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;

public class OperationState {
  private Name _initialName;
  private int _currentNamePosition = 0;
  private java.util.Hashtable _environment;

  private Name _remainingName;
  private Object _resolvedObj;


  public OperationState(Name name, java.util.Hashtable env) {
    // Positions are counted against this clone, so they index the name as it was when the
    // operation began.
    _initialName = (Name)name.clone();
    _environment = env;
  }

  public void incrementCurrentNamePosition (){
    _currentNamePosition++;
  }

  public boolean isNameConsumed(){
    return _currentNamePosition >= _initialName.size();
  }

  public NamingException fillInException(NamingException nameException){
    int nameSize = _initialName.size();
    int remainingComponentsInName = nameSize - _currentNamePosition;
    // When every component is consumed, nothing remains and the whole name counts as resolved.
    if (remainingComponentsInName == 0){
      nameException.setRemainingName(null);
      nameException.setResolvedName(_initialName);
    }else {
      // For a 3-component name at position 1, the resolved prefix holds 1 component and the
      // remaining suffix holds 2.
      Name remainingName = _initialName.getSuffix(_currentNamePosition);
      Name resolvedName  = _initialName.getPrefix(_currentNamePosition);
      nameException.setRemainingName(remainingName);
      nameException.setResolvedName(resolvedName);
    }
  return nameException;
  }

}
