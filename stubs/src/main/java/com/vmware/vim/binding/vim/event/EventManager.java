/*
 * Stand-in for the binding managed object vim.event.EventManager.
 */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidEvent;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface EventManager extends ManagedObject {

   /**
    * Takes EventEx, unlike the real postEvent, which takes any Event.
    */
   void postEvent(EventEx event, TaskInfo taskInfo) throws InvalidEvent;
}
