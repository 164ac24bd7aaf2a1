/*
 * Named, sized element sequence offering a result page and indexed access.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.ResultPage;

public interface Label<E> {
  String getName();

  long size();

  ResultPage<E> resultPage();
  
  E get(int size);
}
