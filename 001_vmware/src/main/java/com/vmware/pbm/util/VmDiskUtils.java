package com.vmware.pbm.util;

import com.vmware.vim.binding.impl.vim.vslm.IDImpl;
import com.vmware.vim.binding.pbm.profile.AssociateOp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vslm.ID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.storage.common.util.ExceptionUtil;
import com.vmware.vim.storage.common.util.VmomiUtil;
import com.vmware.vim.storage.common.util.VpxdSSOConnectionFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmDiskUtils {
    private static Log _log = LogFactory.getLog(VmDiskUtils.class);
    /** Static profile id for FCD USE CURRENT profile operation */
    private static final String FCD_USE_CURRENT_PROFILE_ID = "52b8eedc-fb2a-4cb0-bba0-390dc90f43d9";

    /**
     * Fetches the virtual disks of the given VM.
     *
     * @param vmMoid moid of the VM
     * @param diskKey key of the wanted disk, or null for all disks of the VM
     * @return the matching virtual disks
     * @throws Exception If there are any errors
     */
    public static VirtualDisk[] getVirtualDisk(String vmMoid, String diskKey) throws Exception {
        ArrayList<VirtualDisk> disks = new ArrayList<>();
        // A non-numeric diskKey throws NumberFormatException here, before any VC call. -1 is the
        // sentinel for all disks, so a real disk key of -1 can't be requested on its own.
        int diskKeyNum = diskKey == null ? -1 : Integer.parseInt(diskKey);
        // null diskKey -> return all disks, ignore other devices
        try {
            ManagedObjectReference vmRef = new ManagedObjectReference("VirtualMachine", vmMoid, PBMUtils.getVcServerGuid());
            Client client = VpxdSSOConnectionFactory.getAdminSSOConnection().getVmomiClient();
            VirtualMachine vmStub = VmomiUtil.createStub(client, VirtualMachine.class, vmRef);
            Future<ConfigInfo> configFuture = new ClientFutureImpl<>();
            vmStub.getConfig(configFuture);
            // Blocks until the VC round trip completes. A failed call surfaces as
            // ExecutionException, which is unwrapped below so callers see the original fault.
            ConfigInfo config = configFuture.get();
            VirtualHardware hardware = config.getHardware();
            if (hardware != null) {
                VirtualDevice[] devices = hardware.getDevice();
                if (devices != null) {
                    for (VirtualDevice device : devices) {
                        // Only VirtualDisk devices are collected. Controllers, NICs and other
                        // devices are skipped even when their key matches.
                        if (device instanceof VirtualDisk && (diskKeyNum == -1 || device.getKey() == diskKeyNum)) {
                            disks.add((VirtualDisk) device);
                            // Device keys are unique within one VM, so the loop stops after the
                            // first match when one key was asked for.
                            if (diskKeyNum != -1) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            _log.error("Error getting virtual disks for vm " + vmMoid + " and key " + diskKey, e);
            // Other exceptions, such as a null config, pass through without this log line.
            throw ExceptionUtil.unwrapExecutionException(e);
        }
        // Returns an empty array, never null, when the VM has no hardware, no devices or no
        // matching disk.
        return disks.toArray(new VirtualDisk[disks.size()]);
    }

    /**
     * Determines whether an associate operation is for a fcd attach operation. We know
     * we're dealing with an FCD if its AssociateOp profile id is the PBM to FCD static mapping.
     *
     * @param assoc Associate operation whose profile id will be inspected
     * @return true if this is fcd attach op; false otherwise
     */
    public static boolean isFcdAttachOp(AssociateOp assoc) {
        // Case-insensitive, since UUID text may come back in either case. A null profile on assoc
        // throws NullPointerException.
        return FCD_USE_CURRENT_PROFILE_ID.equalsIgnoreCase(assoc.getProfile().getUniqueId());
    }

    public static ID toFcdId(String fcdIdStr) {
        return new IDImpl(fcdIdStr);
    }
}
