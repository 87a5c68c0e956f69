// Moved verbatim from src/main/java/app/ui/LocationResultCallback.java (onActivityResult, lines 45-52, 54, 59-63, 66-67 of the first commit): inlined Play services location internals, replaced there by FusedLocationProviderClient.getCurrentLocation.
                int ignored = m1.d.a;
                Z0.f_2 locationClient = new k1.a_2(activity, activity, k1.a_2.i, Z0.b_2.a, Z0.e_2.b);
                m1.g.a(102);
                m1.a_2 request = new m1.a_2(10000L, 0, 102, Long.MAX_VALUE, false, 0, new WorkSource(null), null);
                M1.e_2 callBuilder = new M1.e_2();
                callBuilder.b = true;
                callBuilder.d = new k1.b_2(0, request);
                callBuilder.c = 2415;
                p1.f_2 task = locationClient.b(0, callBuilder.a());
                task.getClass();
                i0.d listenerQueue = task.b;
                E0.a_2 executor = p1.d.a;
                listenerQueue.d(new p1.e_2(executor, successListener));
                task.e();
                listenerQueue.d(new p1.e_2(executor, locationResultCallback));
                task.e();
