// Moved unchanged from src/main/java/app/actions/TaskRunnable2.java (lines 9, 90-102): case 1, androidx.work Schedulers cancel-and-reschedule (library internals; nobody constructs TaskRunnable2 kind 1).
import androidx.work.impl.WorkDatabase;

            case 1:
                List list = (List) this.first;
                B0.j_2 id = (B0.j_2) this.second;
                s0.a_2 configuration = (s0.a_2) this.third;
                WorkDatabase workDatabase = (WorkDatabase) this.fourth;
                // Every element gets id.a before the list goes to t0.j_2.b. An element that is not
                // a t0.h throws after earlier ones already ran.
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((t0.h) it.next()).a(id.a);
                }
                t0.j_2.b(configuration, workDatabase, list);
                break;

// Moved unchanged from TaskRunnable2 default case: AlertDialog.Builder's private AlertParams reached
// directly (the app now calls setTitle/setMessage).
                f.b_2 alertParams = (f.b_2) builder.d;
                alertParams.d = sbN;
                alertParams.f = "A new build is available. Install it now? (one tap)";
