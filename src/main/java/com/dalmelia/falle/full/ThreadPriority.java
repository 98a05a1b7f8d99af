package com.dalmelia.falle.full;

import android.util.Log;

public class ThreadPriority {
    /**
     * Searches all thread groups, starting at the root group, for a thread with the
     * given name that runs at the given priority.
     *
     * @param threadName the name of the thread
     * @param priority the priority to look for
     * @return true if such a thread was found
     */
    public static boolean setPriorityFor(String threadName, int priority) {
        // Climbs to the root group so threads in every group get searched.
        ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
        while (root.getParent() != null) {
            root = root.getParent();
        }

        return visit(root, 0, threadName, priority);
    }


    /**
     * Depth-first search. Returns true if this group or any subgroup holds a thread with the given
     * name whose priority equals the given value. level is only passed down.
     */
    private static boolean visit(ThreadGroup group, int level, String threadName, int priority) {
    	boolean found = false;
        // Get threads in `group'
        int numThreads = group.activeCount();
        // Sized at twice activeCount because the count is only an estimate and enumerate drops
        // threads that do not fit. The returned count bounds the loop, and subgroups are covered
        // by the recursion below.
        Thread[] threads = new Thread[numThreads*2];
        numThreads = group.enumerate(threads, false);

        // Enumerate each thread in `group'
        for (int i=0; i<numThreads; i++) {
            // Get thread
            Thread thread = threads[i];
            if(thread.getName().equals(threadName)) {
    			if(thread.getPriority() == priority) {
    				found = true;
    				Log.d("logging", "Thread priority: of "+ threadName +" set to: "+ priority);
    			}
    		}
        }

        // Get thread subgroups of `group'
        int numGroups = group.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[numGroups*2];
        numGroups = group.enumerate(groups, false);

        // Recursively visit each subgroup
        for (int i=0; i<numGroups; i++) {
            if(visit(groups[i], level+1, threadName, priority))
            	found = true;
        }

        return found;
    }
}
