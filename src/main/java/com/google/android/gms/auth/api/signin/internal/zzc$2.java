/*
 * Runs a call that invokes zzb on the service with a callback and client.zzaje(); when the service
 * answers through zzl, that status completes the call. zzc(Status) returns the given status
 * unchanged as the result.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

class zzc$2 extends zzc.zza {
    protected zzc$2() {
      super((GoogleApiClient)null);
    }
    
    protected void zza(zzd client) throws RemoteException {
      ((zzh)client.zzavg()).zzb(new com.google.android.gms.auth.api.signin.internal.zza() {
        @Override
        public void zzl(Status status) throws RemoteException {
          zzc$2.this.zzc((Result) status);
        }
      }, client.zzaje());
    }
    
    protected Status zzb(Status status) {
      return status;
    }

	@Override
	protected void zza(Api.zzb client) throws RemoteException {
		zza((zzd)client);
	}

	@Override
	protected Result zzc(Status status) {
		return zzb(status);
	}
  }
