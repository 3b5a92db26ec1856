package com.welrovex.terminal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Читает из потока строки вида 'ключ разделитель значение' в упорядоченную карту.
 *
 * Перебор по ключам с помощью {@link #iterator()}.
 */
public class FieldsDescriptor extends LinkedHashMap<String,String> implements Iterable<String> {

  public FieldsDescriptor(InputStream is){
    this(is, " ", true);
  }

  /**
   * @param is поток со строками
   * @param separator разделитель ключа и значения в строке
   * @param swap поменять местами ключ и значение
   */
  public FieldsDescriptor(InputStream is, String separator, boolean swap){
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
    
      String line;
      int pos;
      while ((line = br.readLine()) != null) {
        String key, value;
        pos = line.indexOf(separator);
        // A line without the separator (a blank one too) holds no entry and is skipped.
        if (pos < 0) continue;
        key = line.substring(0,pos);
        // Skips one character after pos, which matches the separator only when it is a single
        // character.
        value = line.substring(pos+1,line.length());

        // With swap the value becomes the key; duplicates keep the last line read.
        if(swap)put(value,key);
        else put(key,value);
      }
    }
    catch (IOException e) {} catch(Exception e){
      Easy.logE("FieldsDescriptor threw the "+e.getClass().getSimpleName()+": "+e.getMessage());
    }
  }
  
  public String getDescription(String key) {
    String value = get(key);
    if (value == null) {value="";}
    return value;
  }

  @Override
  public Iterator<String> iterator() {
    return keySet().iterator();
  }
}
