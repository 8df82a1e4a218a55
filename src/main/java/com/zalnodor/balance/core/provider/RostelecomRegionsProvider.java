/*
 * Decides whether a phone number belongs to the operator with id 1006 and reports its fixed
 * display name, enabled state and warning id -1. A number matches only with country code "7", one
 * of seven operator codes, and a six-digit key inside ranges.
 */
package com.zalnodor.balance.core.provider;

import com.zalnodor.balance.core.phone.Operator;
import com.zalnodor.balance.core.phone.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public final class RostelecomRegionsProvider
  implements Operator
{
  private static final Collection<String> prefixes = new ArrayList();
  private static final int[][] ranges = {};
  
  /**
   * Fills the raw prefixes list once, when the class is initialised, which happens before any
   * matches call can read it; the raw type still holds only the strings added here.
   */
  static
  {
    prefixes.add("902");
    prefixes.add("904");
    prefixes.add("908");
    prefixes.add("950");
    prefixes.add("951");
    prefixes.add("952");
    prefixes.add("953");
  }
  
  @Override
  public final int getId()
  {
    return 1006;
  }
  
  @Override
  public final String getName()
  {
    return "Ростелеком (регионы)";
  }
  
  @Override
  public final int getWarningResId()
  {
    return -1;
  }
  
  @Override
  public final boolean matches(PhoneNumber phone)
  {
    if (phone.getCountryCode().equals("7") && prefixes.contains(phone.getOperatorCode()))
    {
      // подходит код города
      // проверим номер
      int number = Integer.parseInt(phone.getOperatorCode() + phone.getNumber().substring(0, 3));
      
      for (int[] range : ranges)
      {
        if (range[0] <= number && number <= range[1])
        {
          // нашли в диапазоне
          return true;
        }
      }
      
      return false;
    }
    
    return false;
  }
  
  @Override
  public final boolean isEnabled()
  {
    return true;
  }
}
