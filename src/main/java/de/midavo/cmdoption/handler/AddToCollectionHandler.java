package de.midavo.cmdoption.handler;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Collection;

import de.tototec.cmdoption.handler.CmdOptionHandler;

public class AddToCollectionHandler implements CmdOptionHandler {

  /**
   * Accepts only fields of a Collection type that take exactly one parameter.
   */
  @Override
  public boolean canHandle(final AccessibleObject ao, final int paramCount) {
    if (paramCount != 1) {
      return false;
    }
    if (!(ao instanceof Field)) {
      return false;
    }
    if (!Collection.class.isAssignableFrom(((Field)ao).getType())) {
      return false;
    }
    return true;
  }

  /**
   * The field must already hold a collection, since a null value fails on add. params[0] is added
   * as a String, and any failure is rethrown unchecked.
   */
  @Override
  public void applyParams(final Object configurator, final AccessibleObject ao, final String[] params,
      final String paramSource) {
    try {
      final Field field = (Field)ao;
      @SuppressWarnings("unchecked")
      final Collection<String> list = (Collection<String>)field.get(configurator);
      list.add(params[0]);
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

}
