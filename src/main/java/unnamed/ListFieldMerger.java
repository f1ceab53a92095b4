/*
 * Handles list-valued message fields that are reached by raw offset. makeImmutable freezes a
 * field's list in place, picking the method by list type. mergeList appends one message's list to
 * another's, first replacing a target it cannot change with a growable copy of the same kind.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ListFieldMerger extends ListSchema {
  /**
   * The runtime class of the JDK unmodifiable wrapper. A list of this class or a subclass is
   * treated as already frozen.
   */
  public static final Class<?> UNMODIFIABLE_LIST_CLASS = Collections.unmodifiableList(Collections.emptyList()).getClass();

  @Override
  public final void makeImmutable(Object message, long offset) {
    List unmodifiable;
    List list = (List)UnsafeAccess.getObject(message, offset);
    // A null list fails in this check chain, since only LazyStringList is tested without calling
    // getClass.
    if (list instanceof LazyStringList) {
      unmodifiable = ((LazyStringList)list).getUnmodifiableView();
    } else if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(list.getClass())) {
      return;
    } else if (list instanceof ProtobufList && list instanceof MutableCopyable) {
      ProtobufListImpl listImpl = (ProtobufListImpl)list;
      // Protobuf lists are frozen by clearing their mutable flag, so the field keeps the same
      // object.
      if (listImpl.isMutable) {
        listImpl.isMutable = false;
      }
      return;
    } else {
      unmodifiable = Collections.unmodifiableList(list);
    }
    UnsafeAccess.putObject(message, offset, (Object)unmodifiable);
  }

  // Appends the list of object2 to the one of object, copying the target first when it can't be changed in place.
  @Override
  public final void mergeList(Object object, Object object2, long offset) {
    List list2 = (List)UnsafeAccess.getObject(object2, offset);
    int n3 = list2.size();
    List list = (List)UnsafeAccess.getObject(object, offset);
    // An empty target is replaced by a fresh list of the same kind, sized for the source.
    if (list.isEmpty()) {
      list = list instanceof LazyStringList ? new LazyArrayList(n3) : (list instanceof ProtobufList && list instanceof MutableCopyable ? ((MutableCopyable)list).mutableCopyWithCapacity(n3) : new ArrayList(n3));
      UnsafeAccess.putObject(object, offset, list);
    } else {
      if (UNMODIFIABLE_LIST_CLASS.isAssignableFrom(list.getClass())) {
        ArrayList object3 = new ArrayList(list.size() + n3);
        object3.addAll(list);
        UnsafeAccess.putObject(object, offset, object3);
        list = object3;
      } else if (list instanceof LazyListView) {
        LazyArrayList lazyArrayList = new LazyArrayList(((LazyListView)list).size() + n3);
        lazyArrayList.addAll((LazyListView)list);
        UnsafeAccess.putObject(object, offset, lazyArrayList);
        list = lazyArrayList;
      } else if (list instanceof ProtobufList && list instanceof MutableCopyable && !((ProtobufListImpl)list).isMutable) {
        list = ((MutableCopyable)list).mutableCopyWithCapacity(list.size() + n3);
        UnsafeAccess.putObject(object, offset, list);
      }
    }
    // Here n is 0 when the target began empty. So with a target [] and source [b, c], addAll is
    // skipped and the field is set to the source's own list, which both messages then share.
    int n = list.size();
    int n4 = list2.size();
    // Target [a] and source [b, c] give [a, b, c]. With an empty source, the target list is kept
    // unchanged.
    if (n > 0 && n4 > 0) {
      list.addAll(list2);
    }
    UnsafeAccess.putObject(object, offset, n > 0 ? list : list2);
  }
}
