/*
 * Runs a sign-in call: zza(zzd) gives the service the signInOptions and a callback, and the
 * callback finishes the call with a GoogleSignInResult holding the returned account and status.
 * zzc(Status) builds a result with a null account instead.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

class zzc$1 extends zzc.zza {
    GoogleSignInOptions signInOptions;
    
    protected zzc$1() {
      super((GoogleApiClient)null);
    }
    
    protected void zza(zzd client) throws RemoteException {
      final zzk accountStore = zzk.zzba(client.getContext());
  
      ((zzh)client.zzavg()).zza(new com.google.android.gms.auth.api.signin.internal.zza() {
        @Override
        public void zza(GoogleSignInAccount account, Status status)
          throws RemoteException
        {
          // Only a non-null account is saved in the zzk store for the client's context, together
          // with the options used for this call.
          if (account != null) {
            accountStore.zzb(account, zzc$1.this.signInOptions);
          }
          zzc$1.this.zzc(new GoogleSignInResult(account, status));
        }
      }, signInOptions);
    }

	/**
	 * Bridges the generic client type to the typed overload; a client that is not a zzd fails with
	 * ClassCastException.
	 */
	@Override
	protected void zza(Api.zzb client) throws RemoteException {
		zza((zzd)client);
	}

	@Override
	protected Result zzc(Status status) {
		return zzn(status);
	}
    
	protected GoogleSignInResult zzn(Status status) {
		return new GoogleSignInResult(null, status);
	}
  }
