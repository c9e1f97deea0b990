/*
 * Bounded queue of strings that always accepts a new element. When the queue is full, it removes
 * the oldest element at the head and offers again, so with capacity 3, adding a, b, c, d leaves b,
 * c, d. offer casts its argument, so any non-String element throws ClassCastException.
 */
package jp.co.renriza.onetimepassworda.common;

import java.util.concurrent.ArrayBlockingQueue;

public class LimitedStringQueue extends ArrayBlockingQueue {

    public LimitedStringQueue(TabActivity activity, int capacity){
        super(capacity);
    }

    @Override
    public boolean offer(Object e) {
        return this.offerDroppingOldest((String)e);
    }

    /** 満杯の場合は最も古い要素を取り除いてから追加する */
    public boolean offerDroppingOldest(String e){
        if(!super.offer(e)){
            super.poll();
            return super.offer(e);
        }else{
            return true;
        }
    }
}
