package cy.hexor.tsunagi.stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor

/**
 * Stand-in for DnsResolver.rawQuery, which has no resolver socket under Robolectric. It answers a
 * raw query from its own question: the name resolved with the JVM's resolver and its A or AAAA
 * answers encoded by dnsjava, or rcode 3 (NXDOMAIN) for a name that it cannot resolve.
 */
@Implements(DnsResolver::class)
class ShadowDnsResolver {
  /**
   * The network, flags and cancellation signal are ignored and each record gets a fixed 60-second
   * TTL, while Android sends the query over the given network and honours cancellation.
   */
  @Implementation
  fun rawQuery(
    network: Network?,
    query: ByteArray,
    flags: Int,
    executor: Executor,
    cancel: CancellationSignal?,
    callback: DnsResolver.Callback<in ByteArray>,
  ) {
    val request = Message(query)
    val question = request.question
    val answer = Message(request.header.id)
    answer.header.setFlag(Flags.QR.toInt())
    answer.header.setFlag(Flags.RA.toInt())
    answer.addRecord(question, Section.QUESTION)
    try {
      for (address in InetAddress.getAllByName(question.name.toString(true))) {
        val record = when {
          question.type == Type.A && address is Inet4Address -> ARecord(question.name, DClass.IN, 60, address)
          question.type == Type.AAAA && address is Inet6Address -> AAAARecord(question.name, DClass.IN, 60, address)
          else -> continue
        }
        answer.addRecord(record, Section.ANSWER)
      }
    } catch (_: UnknownHostException) {
      answer.header.rcode = Rcode.NXDOMAIN
    }
    executor.execute { callback.onAnswer(answer.toWire(), answer.rcode) }
  }
}
