/*
 * Data binding mapper declaring one dependency, the library's baseAdapters mapper, returned in a
 * new single-element list on each getDependencies call.
 */
package cn.norvotro.aida;

import binding.BaseMapper;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends BaseMapper {
  static {
    new SparseIntArray(0);
  }

  @Override
  public final List getDependencies() {
    ArrayList arrayList = new ArrayList(1);
    arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return arrayList;
  }
}
